/*
 * Part of the tunnel device's stand-in (see ShadowTunnelBuilder): ParcelFileDescriptor.detachFd()
 * fails on the JVM, so here it gives the real descriptor number and leaves the descriptor open for
 * its new owner, the engine. Registered in robolectric.properties.
 */
package tunnel;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunnelFileDescriptor extends ShadowParcelFileDescriptor {
	/**
	 * Detached descriptors stay referenced: once unreachable, the JVM would close them under the
	 * engine.
	 */
	private static final List<FileDescriptor> detached = new ArrayList<>();

	@Implementation
	protected int detachFd() {
		int fd = getFd();
		detached.add(getFileDescriptor());
		// Closing the ParcelFileDescriptor later must not close what the engine now owns.
		ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
		return fd;
	}
}
