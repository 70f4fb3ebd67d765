package cn.bralavo.yolescale;

public abstract class R$styleable {
    /**
     * Attribute resource ids for ExoMoreInfoView. Obtained attributes are read by index into this
     * array.
     */
    public static final int[] ExoMoreInfoView = {2130969278, 2130969279, 2130969527, 2130969528};
}
