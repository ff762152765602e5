/*
 * Defines four named visual themes, each pairing a display title with a light palette, a night
 * palette and a font family.
 */
package ie.garvevo.chat.messenger

/**
 * Each palette string packs nine six-digit hex colours separated by single spaces, and font holds
 * an Android generic family name such as serif or sans-serif.
 */
enum class Style(val title: String, val light: String, val night: String, val font: String) {
    FONVI(
        "Fonvi", "F3F9FA FFFFFF 081828 425B66 006353 D6F6E9 214C76 E3EFF8 D0E3E4",
        "081828 11293C F4FBFF B7D2DD 88F5D0 15564F 9BDAFF 193D59 274456", "sans-serif",
    ),
    LAGOON(
        "Lagoon", "F7FAF9 FFFFFF 142B31 526764 05685C DDF4EC 246276 DDEFF5 DCE7E4",
        "101E23 1D3036 EDF8F7 AEC3C5 6EE1BD 184940 9DDAED 233F51 304448", "sans-serif",
    ),
    ORBIT(
        "Orbit", "F4F6FD FFFFFF 1C2047 555B79 4744C7 E9E8FF 77379B F3E7FC DCDFF3",
        "10122B 202344 F4F3FF B8BCE1 B4ADFF 36336B E2B8FF 49325D 383C62", "sans-serif-medium",
    ),
    TERRA(
        "Terra", "FFFAF0 FFFDF9 39271F 71594D A43D25 FBE5D5 695324 F6ECD1 EADBCD",
        "221C1B 372723 FFF2E4 DBC0AD FFAC88 582F24 F3D38D 493A20 57403A", "serif",
    ),
}
