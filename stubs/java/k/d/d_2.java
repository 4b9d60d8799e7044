/*
 * Stand-in for the SMB 1 library's DFS switch. jcifs 1.3 reads it (as jcifs.smb.client.dfs.disabled)
 * when it first resolves a DFS path, so k.d.bb hands it on before each new file object.
 */
package k.d;

public final class d_2 {
	/** Follow DFS referrals. */
	public static boolean d;
}
