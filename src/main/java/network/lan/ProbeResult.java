package network.lan;

/** A host found on the local network. */
public final class ProbeResult {
	public String host;
	/** 1 for the gateway, 0 for other hosts. */
	public int type;
	public String name;
	/** MAC address as 12 upper-case hex digits, "" when unknown. */
	public String mac;
}
