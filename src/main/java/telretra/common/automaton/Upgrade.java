package telretra.common.automaton;

import java.util.List;
import java.util.Locale;

import net.minecraft.util.text.IFormattableTextComponent;

import telretra.common.Numbers;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;

/** The automaton's upgradable components. */
public enum Upgrade {
    /**
     * Shifts 0, 4, 8 and 12 give each kind its own four-bit field in pack, so every tier count
     * must stay at or below 15.
     */
    CPU(CpuTier.values().length, "ui.telretra.bot.upgrade.cpu", 0),
    MOTOR(AutomatonModel.Hardware.SPEED_PERCENT.size(), "ui.telretra.bot.upgrade.motor", 4),
    SENSOR(2, "ui.telretra.bot.upgrade.sensor", 8),
    CARGO(3, "ui.telretra.bot.upgrade.cargo", 12);

    public static final List<Integer> SENSOR_RADIUS = RuntimeCompat.listOf(8, 16);
    public static final List<Integer> CARGO_SLOTS = RuntimeCompat.listOf(16, 34, 52);

    private final int tiers;
    private final String lineKey;
    private final int shift;

    Upgrade(int tiers, String lineKey, int shift) {
        this.tiers = tiers;
        this.lineKey = lineKey;
        this.shift = shift;
    }

    /** The value a tier stands for: cycles per tick, speed percent, sensor radius or cargo slots. */
    public int value(int tier) {
        return switch (this) {
            case CPU -> (int) CpuTier.of(tier).cyclesPerTick();
            case MOTOR -> AutomatonModel.Hardware.SPEED_PERCENT.get(tier - 1);
            case SENSOR -> SENSOR_RADIUS.get(tier - 1);
            case CARGO -> CARGO_SLOTS.get(tier - 1);
        };
    }

    /** The highest tier, at least 1, whose value does not exceed the current figure. */
    public int tierOf(AutomatonModel.Hardware hardware, int slots) {
        // Rests on values rising with tier. For example, 40 cargo slots: value(2) = 34 fits and
        // value(3) = 52 does not, giving tier 2. A figure below the tier 1 value still gives 1.
        long amount = switch (this) {
            case CPU -> hardware.cpu().cyclesPerTick();
            case MOTOR -> hardware.speedPercent();
            case SENSOR -> hardware.sensorRadius();
            case CARGO -> slots;
        };
        int tier = 1;
        while (tier < tiers && value(tier + 1) <= amount) {
            tier++;
        }
        return tier;
    }

    /** This hardware with the component replaced; cargo leaves the hardware unchanged. */
    public AutomatonModel.Hardware install(AutomatonModel.Hardware hardware, int tier) {
        return switch (this) {
            case CPU -> new AutomatonModel.Hardware(CpuTier.of(tier), hardware.ramBytes(), hardware.sensorRadius(), hardware.antennaRange(), hardware.speedTier());
            // Motor keeps the tier itself as speedTier, while sensor stores the radius value.
            case MOTOR -> new AutomatonModel.Hardware(hardware.cpu(), hardware.ramBytes(), hardware.sensorRadius(), hardware.antennaRange(), tier);
            case SENSOR -> new AutomatonModel.Hardware(hardware.cpu(), hardware.ramBytes(), value(tier), hardware.antennaRange(), hardware.speedTier());
            // Cargo is not part of the hardware.
            case CARGO -> hardware;
        };
    }

    /** Every tier packed into one int, four bits each. */
    public static int pack(AutomatonModel.Hardware hardware, int slots) {
        int packed = 0;
        for (Upgrade upgrade : values()) {
            // CPU 2, motor 1, sensor 2 and cargo 3 pack to 2 + 16 + 512 + 12288 = 12818.
            packed |= upgrade.tierOf(hardware, slots) << upgrade.shift;
        }
        return packed;
    }

    public int tier(int packed) {
        // A zero or out-of-range field is clamped, so it always reads as a usable tier.
        return Numbers.clamp((packed >> shift) & 0xF, 1, tiers);
    }

    /** One report line, with thousands grouped by narrow no-break spaces. */
    public IFormattableTextComponent line(int tier) {
        // Locale.ROOT groups with commas, which makes the replace reliable: 12345 becomes "12
        // 345".
        return Texts.translatable(lineKey, String.format(Locale.ROOT, "%,d", value(tier)).replace(',', '\u202f'));
    }
}
