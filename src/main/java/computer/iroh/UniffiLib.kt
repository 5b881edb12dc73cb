/*
 * Binds the native library to Kotlin through JNA direct mapping and gathers every native entry
 * point the bindings use. First use of the object picks the library name, binds the externals,
 * then registers each callback-interface vtable; CLEANER is created afterwards. Objects cross as
 * Long handles with clone/free pairs. Synchronous calls take a UniffiRustCallStatus for errors.
 * Calls that take no status return a future handle, driven with the rust_future poll, complete and
 * free functions.
 */
package computer.iroh

import com.sun.jna.Native

/**
 * A system property of the form uniffi.component.<name>.libraryOverride replaces the name given to
 * JNA. With it unset, findLibraryName("iroh_ffi") returns "iroh_ffi" unchanged.
 */
internal fun findLibraryName(componentName: String): String =
    System.getProperty("uniffi.component.$componentName.libraryOverride") ?: componentName

// JNA direct mapping of the native library; every external binds to the symbol of the same name.
internal object UniffiLib {
    init {
        // Referencing this object forces its initializer to run before the library is bound.
        IntegrityCheckingUniffiLib
        // Native.register binds every external fun of this object to the symbol of the same name
        // in the loaded library. Until it returns, none of them can be called.
        Native.register(UniffiLib::class.java, findLibraryName("iroh_ffi"))
        // These registrations run after binding, so any external they call is already bound.
        uniffiCallbackInterfaceAddrChangeCallback.register(this)
        uniffiCallbackInterfaceHomeRelayCallback.register(this)
        uniffiCallbackInterfaceNetworkChangeCallback.register(this)
        uniffiCallbackInterfacePathChangeCallback.register(this)
        uniffiCallbackInterfacePathEventCallback.register(this)
        uniffiCallbackInterfacePreset.register(this)
        uniffiCallbackInterfaceProtocolCreator.register(this)
        uniffiCallbackInterfaceProtocolHandler.register(this)
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so CLEANER is assigned
     * only after the init block finishes. Code reached from that block would see it unset.
     */
    val CLEANER = UniffiCleaner.create()

    /**
     * Each future result type has a poll, complete and free triple, and a future is driven with
     * the triple of its result type. Poll hands over a continuation callback and its data handle.
     * Complete returns the value and fills the status. Free releases the future.
     * uniffiRustCallAsync receives all three and calls them in that order.
     */
    external fun ffi_iroh_ffi_rust_future_poll_u64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    external fun ffi_iroh_ffi_rust_future_complete_u64(handle: Long, status: UniffiRustCallStatus): Long
    external fun ffi_iroh_ffi_rust_future_free_u64(handle: Long): Unit
    external fun ffi_iroh_ffi_rust_future_poll_i8(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    external fun ffi_iroh_ffi_rust_future_complete_i8(handle: Long, status: UniffiRustCallStatus): Byte
    external fun ffi_iroh_ffi_rust_future_free_i8(handle: Long): Unit
    external fun ffi_iroh_ffi_rust_future_poll_i32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    external fun ffi_iroh_ffi_rust_future_complete_i32(handle: Long, status: UniffiRustCallStatus): Int
    external fun ffi_iroh_ffi_rust_future_free_i32(handle: Long): Unit
    /**
     * Buffer results come back as a RustBuffer by value, to be lifted by the caller's converter.
     */
    external fun ffi_iroh_ffi_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    external fun ffi_iroh_ffi_rust_future_complete_rust_buffer(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun ffi_iroh_ffi_rust_future_free_rust_buffer(handle: Long): Unit
    external fun ffi_iroh_ffi_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit
    /**
     * The void variant reports its outcome only through the status argument.
     */
    external fun ffi_iroh_ffi_rust_future_complete_void(handle: Long, status: UniffiRustCallStatus): Unit
    external fun ffi_iroh_ffi_rust_future_free_void(handle: Long): Unit
    /**
     * Each init external hands a filled vtable struct to the native side. The struct type fixes
     * the slot order declared in its FieldOrder.
     */
    external fun uniffi_iroh_ffi_fn_init_callback_vtable_addrchangecallback(vtable: UniffiVTableCallbackInterfaceAddrChangeCallback): Unit
    external fun uniffi_iroh_ffi_fn_init_callback_vtable_homerelaycallback(vtable: UniffiVTableCallbackInterfaceHomeRelayCallback): Unit
    external fun uniffi_iroh_ffi_fn_init_callback_vtable_networkchangecallback(vtable: UniffiVTableCallbackInterfaceNetworkChangeCallback): Unit
    external fun uniffi_iroh_ffi_fn_init_callback_vtable_pathchangecallback(vtable: UniffiVTableCallbackInterfacePathChangeCallback): Unit
    external fun uniffi_iroh_ffi_fn_init_callback_vtable_patheventcallback(vtable: UniffiVTableCallbackInterfacePathEventCallback): Unit
    external fun uniffi_iroh_ffi_fn_init_callback_vtable_preset(vtable: UniffiVTableCallbackInterfacePreset): Unit
    external fun uniffi_iroh_ffi_fn_init_callback_vtable_protocolcreator(vtable: UniffiVTableCallbackInterfaceProtocolCreator): Unit
    external fun uniffi_iroh_ffi_fn_init_callback_vtable_protocolhandler(vtable: UniffiVTableCallbackInterfaceProtocolHandler): Unit
    /**
     * Clone and free come in pairs, one pair per object type. SecretKey passes the Long returned
     * by its clone to every method call. Its cleaner runs the free on the handle it stores.
     */
    external fun uniffi_iroh_ffi_fn_clone_endpoint(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_endpoint(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_endpointaddr(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_endpointaddr(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_endpointbuilder(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_endpointbuilder(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_endpointid(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_endpointid(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_signature(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_signature(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_secretkey(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_secretkey(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_connection(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_connection(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_sendstream(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_sendstream(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_recvstream(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_recvstream(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_bistream(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_bistream(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_connecting(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_connecting(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_accepting(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_accepting(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_incoming(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_incoming(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_watchhandle(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_watchhandle(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_relaymap(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_relaymap(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_relaymode(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_relaymode(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_servicesclient(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_servicesclient(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_preset(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_preset(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_protocolcreator(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_protocolcreator(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_protocolhandler(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_protocolhandler(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_networkchangecallback(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_networkchangecallback(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_pathchangecallback(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_pathchangecallback(handle: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_clone_patheventcallback(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_free_patheventcallback(handle: Long, status: UniffiRustCallStatus): Unit
    /**
     * RustBuffer.alloc and RustBuffer.free wrap these two with status checks. RustBuffer.alloc
     * adds a null-pointer check and sets len.
     */
    external fun ffi_iroh_ffi_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun ffi_iroh_ffi_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_func_preset_minimal(status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_func_preset_n0(status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_func_preset_n0_disable_relay(status: UniffiRustCallStatus): Long
    /**
     * Strings and other compound arguments are passed as a RustBuffer by value, lowered by a
     * converter first, as SecretKey.sign does with FfiConverterByteArray.lower.
     */
    external fun uniffi_iroh_ffi_fn_func_set_log_level(level: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    /**
     * Calls with no status argument, such as bind here, follow UniFFI's async form. The returned
     * Long is a future handle, and any error surfaces only when the matching complete function is
     * called with a status.
     */
    external fun uniffi_iroh_ffi_fn_constructor_endpoint_bind(options: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_accept_next(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_add_external_addr(ptr: Long, addr: RustBuffer.ByValue): Long
    /**
     * A Long result from a status-taking call is either an object handle or a 64-bit number. The
     * signature cannot tell which, so the wrapper's converter decides; compare endpoint_addr with
     * connection_stable_id.
     */
    external fun uniffi_iroh_ffi_fn_method_endpoint_addr(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_bound_sockets(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_endpoint_close(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_connect(ptr: Long, addr: Long, alpn: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_connect_pending(ptr: Long, addr: Long, alpn: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_id(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_insert_relay(ptr: Long, config: RustBuffer.ByValue): Long
    /**
     * Boolean results come back as a Byte, as do Boolean arguments such as send in
     * submit_network_diagnostics.
     */
    external fun uniffi_iroh_ffi_fn_method_endpoint_is_closed(ptr: Long, status: UniffiRustCallStatus): Byte
    external fun uniffi_iroh_ffi_fn_method_endpoint_online(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_remote_addr(ptr: Long, id: Long): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_remove_external_addr(ptr: Long, addr: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_remove_relay(ptr: Long, url: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_secret_key(ptr: Long, status: UniffiRustCallStatus): Long
    /**
     * Setters like set_alpns return nothing, so success or failure is visible only through the
     * status.
     */
    external fun uniffi_iroh_ffi_fn_method_endpoint_set_alpns(ptr: Long, alpns: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpoint_stats(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The cb argument is a Long, the form in which callback objects cross the boundary.
     * watch_addr, watch_home_relay and watch_network_change each take one and return a Long.
     */
    external fun uniffi_iroh_ffi_fn_method_endpoint_watch_addr(ptr: Long, cb: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_watch_home_relay(ptr: Long, cb: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_endpoint_watch_network_change(ptr: Long, cb: Long, status: UniffiRustCallStatus): Long
    /**
     * Optional and list arguments such as relayUrl and directAddresses travel as a RustBuffer,
     * while id is passed as a Long.
     */
    external fun uniffi_iroh_ffi_fn_constructor_endpointaddr_new(id: Long, relayUrl: RustBuffer.ByValue, directAddresses: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_endpointaddr_direct_addresses(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_endpointaddr_id(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_endpointaddr_relay_url(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The builder's setters below return Unit. bind takes no status and returns a future handle,
     * in the async form described above.
     */
    external fun uniffi_iroh_ffi_fn_constructor_endpointbuilder_new(status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_endpointbuilder_alpns(ptr: Long, alpns: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpointbuilder_apply_minimal(ptr: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpointbuilder_apply_n0(ptr: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpointbuilder_apply_n0_disable_relay(ptr: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpointbuilder_relay_mode(ptr: Long, mode: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpointbuilder_bind_addr(ptr: Long, addr: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpointbuilder_secret_key(ptr: Long, key: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpointbuilder_bind(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_constructor_endpointid_from_bytes(bytes: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_constructor_endpointid_from_string(str: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_endpointid_fmt_short(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_endpointid_to_bytes(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * verify returns Unit, so its outcome reaches Kotlin only as the call status; signature is
     * passed as a Long.
     */
    external fun uniffi_iroh_ffi_fn_method_endpointid_verify(ptr: Long, message: RustBuffer.ByValue, signature: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_display(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The uniffi_trait externals back display, equality and hashing. eq_eq returns a Byte boolean
     * and hash returns a Long.
     */
    external fun uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_eq_eq(ptr: Long, other: Long, status: UniffiRustCallStatus): Byte
    external fun uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_hash(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_constructor_signature_from_bytes(bytes: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_signature_to_bytes(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_signature_uniffi_trait_display(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_signature_uniffi_trait_eq_eq(ptr: Long, other: Long, status: UniffiRustCallStatus): Byte
    external fun uniffi_iroh_ffi_fn_method_signature_uniffi_trait_hash(ptr: Long, status: UniffiRustCallStatus): Long
    /**
     * SecretKey.fromBytes calls this under uniffiRustCallWithError with IrohException, while
     * generate below is called under plain uniffiRustCall.
     */
    external fun uniffi_iroh_ffi_fn_constructor_secretkey_from_bytes(bytes: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_constructor_secretkey_generate(status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_secretkey_public(ptr: Long, status: UniffiRustCallStatus): Long
    /**
     * sign lowers message to a RustBuffer and returns a Long, which SecretKey.sign lifts with
     * FfiConverterTypeSignature. to_bytes returns a buffer that FfiConverterByteArray lifts.
     */
    external fun uniffi_iroh_ffi_fn_method_secretkey_sign(ptr: Long, message: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_secretkey_to_bytes(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_connection_accept_bi(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_connection_accept_uni(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_connection_open_bi(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_connection_open_uni(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_connection_alpn(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Unsigned Kotlin values such as ULong error codes cross as Long with the same bits, so a code
     * above Long.MAX_VALUE appears negative here. For example, ULong.MAX_VALUE.toLong() is -1.
     */
    external fun uniffi_iroh_ffi_fn_method_connection_close(ptr: Long, errorCode: Long, reason: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_connection_close_reason(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_connection_closed(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_connection_datagram_send_buffer_space(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_connection_max_datagram_size(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * read_datagram takes the async form, while send_datagram is synchronous with a status.
     * send_datagram_wait is the async counterpart and takes the same data buffer.
     */
    external fun uniffi_iroh_ffi_fn_method_connection_read_datagram(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_connection_send_datagram(ptr: Long, data: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_connection_send_datagram_wait(ptr: Long, data: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_connection_remote_id(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_connection_rtt(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_connection_side(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_connection_stable_id(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_connection_stats(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_connection_paths(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The count arguments arrive as Long. Stream limits and the receive window are set
     * synchronously, with a status.
     */
    external fun uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_bi_streams(ptr: Long, count: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_uni_streams(ptr: Long, count: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_connection_set_receive_window(ptr: Long, count: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_connection_watch_path_events(ptr: Long, cb: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_connection_watch_paths(ptr: Long, cb: Long, status: UniffiRustCallStatus): Long
    /**
     * Every SendStream method here is async, matching the suspend functions of
     * SendStreamInterface. set_priority takes an Int because setPriority does.
     */
    external fun uniffi_iroh_ffi_fn_method_sendstream_finish(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_sendstream_id(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_sendstream_priority(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_sendstream_reset(ptr: Long, errorCode: Long): Long
    external fun uniffi_iroh_ffi_fn_method_sendstream_set_priority(ptr: Long, p: Int): Long
    external fun uniffi_iroh_ffi_fn_method_sendstream_stopped(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_sendstream_write(ptr: Long, buf: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_sendstream_write_all(ptr: Long, buf: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_recvstream_id(ptr: Long): Long
    /**
     * sizeLimit and size are Long. read, read_exact and read_to_end are all futures, while
     * bytes_read is the stream's one synchronous call.
     */
    external fun uniffi_iroh_ffi_fn_method_recvstream_read(ptr: Long, sizeLimit: Long): Long
    external fun uniffi_iroh_ffi_fn_method_recvstream_read_exact(ptr: Long, size: Long): Long
    external fun uniffi_iroh_ffi_fn_method_recvstream_read_to_end(ptr: Long, sizeLimit: Long): Long
    external fun uniffi_iroh_ffi_fn_method_recvstream_received_reset(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_recvstream_stop(ptr: Long, errorCode: Long): Long
    external fun uniffi_iroh_ffi_fn_method_recvstream_bytes_read(ptr: Long, status: UniffiRustCallStatus): Long
    /**
     * send and recv are synchronous and return Long results from a BiStream, which the wrapper's
     * converter reads.
     */
    external fun uniffi_iroh_ffi_fn_method_bistream_send(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_bistream_recv(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_connecting_connect(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_connecting_alpn(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_connecting_remote_id(ptr: Long, status: UniffiRustCallStatus): Long
    /**
     * Every Incoming method is async, including the address getters.
     */
    external fun uniffi_iroh_ffi_fn_method_incoming_accept(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_incoming_ignore(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_incoming_refuse(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_incoming_retry(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_incoming_local_addr(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_incoming_remote_addr(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_incoming_remote_addr_validated(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_accepting_alpn(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_accepting_connect(ptr: Long): Long
    /**
     * stop is synchronous and returns nothing beyond the status.
     */
    external fun uniffi_iroh_ffi_fn_method_watchhandle_stop(ptr: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_constructor_relaymap_empty(status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_constructor_relaymap_from_urls(urls: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    /**
     * contains, is_empty and remove answer with a Byte boolean, while get, urls and the relay_map
     * getter return buffers.
     */
    external fun uniffi_iroh_ffi_fn_method_relaymap_contains(ptr: Long, url: RustBuffer.ByValue, status: UniffiRustCallStatus): Byte
    external fun uniffi_iroh_ffi_fn_method_relaymap_get(ptr: Long, url: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_iroh_ffi_fn_method_relaymap_insert(ptr: Long, config: RustBuffer.ByValue, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_relaymap_is_empty(ptr: Long, status: UniffiRustCallStatus): Byte
    external fun uniffi_iroh_ffi_fn_method_relaymap_len(ptr: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_relaymap_remove(ptr: Long, url: RustBuffer.ByValue, status: UniffiRustCallStatus): Byte
    external fun uniffi_iroh_ffi_fn_method_relaymap_urls(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * custom takes a RelayMap as a Long, while custom_from_urls takes the URLs as a lowered
     * RustBuffer.
     */
    external fun uniffi_iroh_ffi_fn_constructor_relaymode_custom(map: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_constructor_relaymode_custom_from_urls(urls: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_constructor_relaymode_default_mode(status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_constructor_relaymode_disabled(status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_constructor_relaymode_staging(status: UniffiRustCallStatus): Long
    external fun uniffi_iroh_ffi_fn_method_relaymode_relay_map(ptr: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * create takes the endpoint as a Long and the options as a buffer, with no status, so it is a
     * constructor in async form.
     */
    external fun uniffi_iroh_ffi_fn_constructor_servicesclient_create(endpoint: Long, options: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_servicesclient_name(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_servicesclient_ping(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_servicesclient_push_metrics(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_servicesclient_set_name(ptr: Long, name: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_servicesclient_submit_network_diagnostics(ptr: Long, send: Byte): Long
    /**
     * apply takes the builder as a Long argument and returns Unit, so its effect is reported only
     * through the status.
     */
    external fun uniffi_iroh_ffi_fn_method_preset_apply(ptr: Long, builder: Long, status: UniffiRustCallStatus): Unit
    external fun uniffi_iroh_ffi_fn_method_protocolcreator_create(ptr: Long, endpoint: Long, status: UniffiRustCallStatus): Long
    /**
     * ProtocolHandler also has accept and shutdown slots in its vtable, so the same interface is
     * reachable from both sides: Kotlin calls these externals, and native code calls the Kotlin
     * callbacks in the vtable.
     */
    external fun uniffi_iroh_ffi_fn_method_protocolhandler_accept(ptr: Long, conn: Long): Long
    external fun uniffi_iroh_ffi_fn_method_protocolhandler_shutdown(ptr: Long): Long
    /**
     * The callback interfaces' own methods are async too. The path-change on_change and on_event
     * take their payload as a RustBuffer.
     */
    external fun uniffi_iroh_ffi_fn_method_networkchangecallback_on_change(ptr: Long): Long
    external fun uniffi_iroh_ffi_fn_method_pathchangecallback_on_change(ptr: Long, paths: RustBuffer.ByValue): Long
    external fun uniffi_iroh_ffi_fn_method_patheventcallback_on_event(ptr: Long, event: RustBuffer.ByValue): Long
}
