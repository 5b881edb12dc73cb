package computer.iroh

/** The native preset that applyMinimal() uses: no discovery. */
fun presetMinimal(): Preset = FfiConverterTypePreset.lift(uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_func_preset_minimal(it) })

/** The native preset that applyN0() uses: discovery and relays. */
fun presetN0(): Preset = FfiConverterTypePreset.lift(uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_func_preset_n0(it) })

fun presetN0DisableRelay(): Preset =
    FfiConverterTypePreset.lift(uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_func_preset_n0_disable_relay(it) })

fun setLogLevel(level: LogLevel) = uniffiRustCall { UniffiLib.uniffi_iroh_ffi_fn_func_set_log_level(FfiConverterTypeLogLevel.lower(level), it) }
