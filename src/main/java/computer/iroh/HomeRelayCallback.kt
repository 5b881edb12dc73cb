package computer.iroh

/** Receives the list of home relay URLs when it changes. */
public interface HomeRelayCallback {
    /**
     * Being suspend, an implementation may await other coroutines before returning.
     */
    public suspend fun onChange(relayUrls: List<String>)
    public companion object
}
