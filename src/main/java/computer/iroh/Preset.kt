package computer.iroh

/** Configures an EndpointBuilder; native presets come from presetMinimal() and the like. */
interface Preset {
    fun apply(builder: EndpointBuilder)
}
