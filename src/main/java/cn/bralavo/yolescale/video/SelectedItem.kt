/*
 * Base class that carries a mutable selection flag, unselected by default.
 */
package cn.bralavo.yolescale.video

open class SelectedItem(var isSelected : Boolean = false ) {
}
