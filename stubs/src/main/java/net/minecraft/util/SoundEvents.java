// Stand-in for the Minecraft host (1.16.5): the vanilla sounds the mod plays (sounds are inert here).
package net.minecraft.util;

/** The sounds the mod names; each is only an id here. */
public final class SoundEvents {
    public static final SoundEvent field_187637_bq = sound("field_187637_bq");
    public static final SoundEvent field_187802_ec = sound("field_187802_ec");
    public static final SoundEvent field_187909_gi = sound("field_187909_gi");
    public static final SoundEvent field_193807_ew = sound("field_193807_ew");
    public static final SoundEvent field_193808_ex = sound("field_193808_ex");
    public static final SoundEvent field_219617_ah = sound("field_219617_ah");
    public static final SoundEvent field_219718_mk = sound("field_219718_mk");
    public static final SoundEvent field_232842_og_ = sound("field_232842_og_");

    private SoundEvents() {
    }

    private static SoundEvent sound(String name) {
        // Ids here are just the field names; Minecraft registers each sound under its real id.
        return new SoundEvent(new ResourceLocation("stand-in", name));
    }
}
