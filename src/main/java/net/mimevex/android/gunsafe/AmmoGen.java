/*
 * Builds a fixed sample inventory of handgun, shotshell and rifle ammunition in memory and passes
 * it to the database's table generator in one call. Every entry is built from literal values and
 * nothing is read from input, so each call produces the same list in the same order.
 */
package net.mimevex.android.gunsafe;

import java.util.ArrayList;
import java.util.List;

public class AmmoGen {
    /**
     * A new list is built on every call, so calling this twice passes two full sets to
     * genAmmoTable.
     */
    public static void importAmmoData(AmmoDatabase db) {
        List<Ammo> ammo = new ArrayList<>();

        // handguns
        ammo.add(new Cartridge("Remington", "9mm Luger", 115, "FMJ", 410, false));
        ammo.add(new Cartridge("Federal", "9mm Luger", 134, "FMJ", 290, false));
        ammo.add(new Cartridge("American Eagle", "9mm Luger", 124, "FMJ", 0, false));
        ammo.add(new Cartridge("Speer Gold-Dot", "9mm Luger", 124, "JHP", 114, true));
        ammo.add(new Cartridge("Winchester", ".380 ACP", 95, "FMJ", 450, false));
        ammo.add(new Cartridge("Speer Gold-Dot", ".380 ACP", 90, "JHP", 157, true));
        ammo.add(new Cartridge("Speer Gold-Dot", ".38 +P", 135, "JHP", 120, true));
        ammo.add(new Cartridge("Remington", ".38 +P", 125, "JHP", 100, false));
        ammo.add(new Cartridge("American Eagle", ".38 Special", 130, "FMJ", 100, false));
        ammo.add(new Cartridge("Remington", ".38 Special", 125, "FMJ", 200, false));
        ammo.add(new Cartridge("American Eagle", ".357 Mag", 158, "JSP", 100, false));
        ammo.add(new Cartridge("Federal", ".357 Mag", 125, "JHP", 36, true));
        ammo.add(new Cartridge("Remington", ".40 S&W", 180, "FMJ", 350, false));
        ammo.add(new Cartridge("Speer Gold-Dot", ".40 S&W", 180, "JHP", 95, true));
        ammo.add(new Cartridge("Remington", ".44 Mag", 180, "JSP", 45, false));
        ammo.add(new Cartridge("Blazer", ".44 Special", 200, "JHP", 50, false));
        ammo.add(new Cartridge("Remington", ".45 ACP", 230, "FMJ", 800, false));
        ammo.add(new Cartridge("Speer Gold-Dot", ".45 ACP", 230, "JHP", 120, true));

        // shotshells
        ammo.add(new ShotShell("Winchester", "12 ga", "2.75\"", "PDX1 00 Buck", 30, true));
        // Entries with identical arguments are added as separate list elements; nothing here
        // merges them.
        ammo.add(new ShotShell("Remington", "12 ga", "2.75\"", "Slug", 20, false));
        ammo.add(new ShotShell("Remington", "12 ga", "2.75\"", "Slug", 20, false));
        ammo.add(new ShotShell("Fiocchi", "12 ga", "3.5\"", "Rifled Slug", 20, false));
        ammo.add(new ShotShell("Fiocchi", "12 ga", "3\"", "Slug", 20, false));
        // Built as a Cartridge rather than a ShotShell even though it sits in the shotshell group,
        // so its arguments follow the Cartridge form.
        ammo.add(new Cartridge("CCI", ".22 LR", 31, "Shotshell", 20, false));

        // rifles
        ammo.add(new Cartridge("Winchester", ".22 LR", 36, "Copper-plated HP", 555, false));
        ammo.add(new Cartridge("Federal", ".22 LR", 40, "Copper-plated RN", 350, false));
        ammo.add(new Cartridge("CCI", ".22 LR", 40, "LRN", 100, false));
        ammo.add(new Cartridge("American Eagle", "5.56 x 45mm NATO", 62, "FMJ", 600, true));
        ammo.add(new Cartridge("American Eagle", "5.56 x 45mm NATO", 55, "FMJ", 450, false));
        ammo.add(new Cartridge("American Eagle", ".223 Rem", 55, "FMJ", 41, false));
        ammo.add(new Cartridge("Federal", ".30-30 Win", 150, "JSP", 80, false));
        ammo.add(new Cartridge("American Eagle", ".308 Win", 150, "FMJ Boat-Tail", 40, false));
        ammo.add(new Cartridge("American Eagle", ".308 Win", 150, "FMJ Boat-Tail", 40, false));
        ammo.add(new Cartridge("Remington", ".308 Win", 150, "FMJ", 40, false));
        ammo.add(new Cartridge("Winchester", ".308 Win", 168, "Polymer Tip", 20, false));
        ammo.add(new Cartridge("Federal", ".308 Win", 180, "JSP", 40, false));

        // The list must be complete before this single call, because nothing is added afterwards.
        db.genAmmoTable(ammo);
        // The local list is emptied after the hand-off; if genAmmoTable kept this same list
        // object, it would see the list emptied too.
        ammo.clear();
    }
}
