/*
 * Links a set of argument-free native functions from the iroh_ffi library to Kotlin through JNA
 * direct mapping, then runs the version and checksum checks as soon as the object is first used.
 * The init block first registers this object's native methods against the library found by
 * findLibraryName. It then hands the object to uniffiCheckContractApiVersion and after that to
 * uniffiCheckApiChecksums. Each checksum function is named after one constructor, func or method
 * entry of the exported interface and returns an Int.
 */
package computer.iroh

import com.sun.jna.Native

// Native checksum and contract-version functions, checked against these bindings when the library is loaded.
internal object IntegrityCheckingUniffiLib {
    init {
        // This must come before the two checks, because calling an external fun that JNA has not
        // registered throws UnsatisfiedLinkError. No function mapper is given, so JNA looks up
        // each symbol by its exact Kotlin function name. If the library cannot be found or loaded,
        // this call throws.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "iroh_ffi"))
        // This runs inside the object's initializer. If it throws, initialization fails: the first
        // access gets ExceptionInInitializerError, and later accesses get NoClassDefFoundError
        // rather than a retry.
        uniffiCheckContractApiVersion(this)
        // This is reached only if the contract version check returned without throwing, so
        // checksums are never compared against a library whose contract check failed.
        uniffiCheckApiChecksums(this)
    }
    /**
     * Constructor checksums run from here through signature_from_bytes. The part after
     * checksum_constructor_ joins the lowercase type name and the constructor name, as in
     * endpointid plus from_string.
     */
    external fun uniffi_iroh_ffi_checksum_constructor_endpoint_bind(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_endpointaddr_new(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_endpointbuilder_new(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_endpointid_from_bytes(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_endpointid_from_string(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_endpointticket_from_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_endpointticket_from_string(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_relaymap_empty(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_relaymap_from_urls(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_relaymode_custom(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_relaymode_custom_from_urls(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_relaymode_default_mode(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_relaymode_disabled(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_relaymode_staging(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_secretkey_from_bytes(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_secretkey_generate(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_servicesclient_create(
    ): Int
    external fun uniffi_iroh_ffi_checksum_constructor_signature_from_bytes(
    ): Int
    /**
     * Checksums under the func_ prefix: the three preset functions and set_log_level, which are
     * not tied to any type.
     */
    external fun uniffi_iroh_ffi_checksum_func_preset_minimal(
    ): Int
    external fun uniffi_iroh_ffi_checksum_func_preset_n0(
    ): Int
    external fun uniffi_iroh_ffi_checksum_func_preset_n0_disable_relay(
    ): Int
    external fun uniffi_iroh_ffi_checksum_func_set_log_level(
    ): Int
    /**
     * From here to watchhandle_stop, each name reads checksum_method_ followed by type and method,
     * with types in alphabetical order. JNA binds by name, so the order of declarations has no
     * effect on registration.
     */
    external fun uniffi_iroh_ffi_checksum_method_accepting_alpn(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_accepting_connect(
    ): Int
    /**
     * The callback types addrchangecallback, homerelaycallback, networkchangecallback and
     * pathchangecallback each have one on_change checksum; patheventcallback instead has on_event.
     */
    external fun uniffi_iroh_ffi_checksum_method_addrchangecallback_on_change(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_bistream_recv(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_bistream_send(
    ): Int
    /**
     * The connecting type has three methods checked here: alpn, connect and remote_id.
     */
    external fun uniffi_iroh_ffi_checksum_method_connecting_alpn(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connecting_connect(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connecting_remote_id(
    ): Int
    /**
     * The connection group runs through watch_paths. Near-identical names such as close,
     * close_reason and closed, or send_datagram and send_datagram_wait, are separate symbols, and
     * each must match its export exactly.
     */
    external fun uniffi_iroh_ffi_checksum_method_connection_accept_bi(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_accept_uni(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_alpn(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_close(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_close_reason(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_closed(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_datagram_send_buffer_space(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_max_datagram_size(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_open_bi(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_open_uni(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_paths(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_read_datagram(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_remote_id(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_rtt(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_send_datagram(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_send_datagram_wait(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_set_max_concurrent_bi_streams(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_set_max_concurrent_uni_streams(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_set_receive_window(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_side(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_stable_id(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_stats(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_watch_path_events(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_connection_watch_paths(
    ): Int
    /**
     * The endpoint group runs through watch_network_change and includes both connect and
     * connect_pending as distinct entries.
     */
    external fun uniffi_iroh_ffi_checksum_method_endpoint_accept_next(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_add_external_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_bound_sockets(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_close(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_connect(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_connect_pending(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_id(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_insert_relay(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_is_closed(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_online(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_remote_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_remove_external_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_remove_relay(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_secret_key(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_set_alpns(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_stats(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_watch_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_watch_home_relay(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpoint_watch_network_change(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointaddr_direct_addresses(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointaddr_id(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointaddr_relay_url(
    ): Int
    /**
     * The three apply_ methods of endpointbuilder share suffixes with the three func preset
     * checksums above (minimal, n0 and n0_disable_relay), but they are separate symbols.
     */
    external fun uniffi_iroh_ffi_checksum_method_endpointbuilder_alpns(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointbuilder_apply_minimal(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointbuilder_apply_n0(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointbuilder_apply_n0_disable_relay(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointbuilder_bind(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointbuilder_bind_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointbuilder_relay_mode(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointbuilder_secret_key(
    ): Int
    /**
     * The endpointid methods fmt_short, to_bytes and verify; its from_bytes and from_string
     * constructors are in the constructor block above.
     */
    external fun uniffi_iroh_ffi_checksum_method_endpointid_fmt_short(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointid_to_bytes(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointid_verify(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_endpointticket_endpoint_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_homerelaycallback_on_change(
    ): Int
    /**
     * These seven checksums match the seven suspend methods of IncomingInterface one for one:
     * accept, ignore, local_addr, refuse, remote_addr, remote_addr_validated and retry.
     */
    external fun uniffi_iroh_ffi_checksum_method_incoming_accept(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_incoming_ignore(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_incoming_local_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_incoming_refuse(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_incoming_remote_addr(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_incoming_remote_addr_validated(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_incoming_retry(
    ): Int
    /**
     * The iroherror group covers debug_message, is_kind, kind and message.
     */
    external fun uniffi_iroh_ffi_checksum_method_iroherror_debug_message(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_iroherror_is_kind(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_iroherror_kind(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_iroherror_message(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_networkchangecallback_on_change(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_pathchangecallback_on_change(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_patheventcallback_on_event(
    ): Int
    /**
     * This preset method is apply, distinct from the preset functions under the func_ prefix.
     */
    external fun uniffi_iroh_ffi_checksum_method_preset_apply(
    ): Int
    /**
     * The protocolcreator type has a create checksum, and protocolhandler has checksums for accept
     * and shutdown.
     */
    external fun uniffi_iroh_ffi_checksum_method_protocolcreator_create(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_protocolhandler_accept(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_protocolhandler_shutdown(
    ): Int
    /**
     * The recvstream group includes read, read_exact and read_to_end as three separate entries,
     * along with bytes_read, id, received_reset and stop.
     */
    external fun uniffi_iroh_ffi_checksum_method_recvstream_bytes_read(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_recvstream_id(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_recvstream_read(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_recvstream_read_exact(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_recvstream_read_to_end(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_recvstream_received_reset(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_recvstream_stop(
    ): Int
    /**
     * The relaymap group covers contains, get, insert, is_empty, len, remove and urls; its empty
     * and from_urls constructors appear in the constructor block.
     */
    external fun uniffi_iroh_ffi_checksum_method_relaymap_contains(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_relaymap_get(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_relaymap_insert(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_relaymap_is_empty(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_relaymap_len(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_relaymap_remove(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_relaymap_urls(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_relaymode_relay_map(
    ): Int
    /**
     * The secretkey methods are public, sign and to_bytes; generate and from_bytes are checked
     * among the constructors.
     */
    external fun uniffi_iroh_ffi_checksum_method_secretkey_public(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_secretkey_sign(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_secretkey_to_bytes(
    ): Int
    /**
     * The sendstream group includes write and write_all as separate entries, along with finish,
     * id, priority, reset, set_priority and stopped.
     */
    external fun uniffi_iroh_ffi_checksum_method_sendstream_finish(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_sendstream_id(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_sendstream_priority(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_sendstream_reset(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_sendstream_set_priority(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_sendstream_stopped(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_sendstream_write(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_sendstream_write_all(
    ): Int
    /**
     * The servicesclient methods are name, ping, push_metrics, set_name and
     * submit_network_diagnostics; create is in the constructor block.
     */
    external fun uniffi_iroh_ffi_checksum_method_servicesclient_name(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_servicesclient_ping(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_servicesclient_push_metrics(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_servicesclient_set_name(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_servicesclient_submit_network_diagnostics(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_signature_to_bytes(
    ): Int
    external fun uniffi_iroh_ffi_checksum_method_watchhandle_stop(
    ): Int
    /**
     * Unlike every entry above, this symbol starts with ffi_ rather than uniffi_ and has no
     * checksum_ segment. It is the contract-version function that the existing comment mentions
     * alongside the checksums.
     */
    external fun ffi_iroh_ffi_uniffi_contract_version(
    ): Int
    
}
