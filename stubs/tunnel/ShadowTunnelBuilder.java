/*
 * Stand-in for the phone's tunnel device, for the host Robolectric, which has none: under it
 * VpnService.Builder's address, route and DNS calls throw and establish() gives null. This shadow
 * takes those calls and makes establish() open a FIFO made for the tunnel, read and write, so the
 * descriptor that PosternVpnService hands to the engine is a real one. Registered in
 * robolectric.properties.
 */
package tunnel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunnelBuilder {
	private static File tunnel;

	@RealObject
	private VpnService.Builder builder;

	/**
	 * The FIFO of the last tunnel established: what is written into it is what the engine reads.
	 */
	public static File getTunnel() {
		return tunnel;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
		File fifo = File.createTempFile("tunnel", ".fifo");
		fifo.delete();
		if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
			throw new IOException("mkfifo failed: " + fifo);
		}
		fifo.deleteOnExit();
		tunnel = fifo;
		return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
