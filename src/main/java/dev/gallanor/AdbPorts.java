package dev.gallanor;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Where adb's wireless debugging listens: a DNS-SD browse for its TLS connect
 * and pairing services, a service kept only when it resolves to one of this
 * device's own addresses.
 *
 * On 34+ a service's details come through a {@code ServiceInfoCallback};
 * below, {@code resolveService} takes one service at a time, so resolves are
 * queued and run one after another.
 */
final class AdbPorts {
	/** The fixed port adb serves when there is no discovery at all. */
	static final int TCP = 5555;

	private final NsdManager nsd;

	/** Run on the main thread whenever the found ports change. */
	final Runnable changed;

	final Handler main = new Handler(Looper.getMainLooper());

	/** One resolved service's port. */
	public interface Port {
		void found(int port);
	}

	/** Browses one service type, keeping its found ports by service name. */
	final class Discovery implements NsdManager.DiscoveryListener {
		private final LinkedHashMap<String, Integer> found;

		Discovery(LinkedHashMap<String, Integer> found) {
			this.found = found;
		}

		@Override
		public void onStartDiscoveryFailed(String type, int why) {
		}

		@Override
		public void onStopDiscoveryFailed(String type, int why) {
		}

		@Override
		public void onDiscoveryStarted(String type) {
		}

		@Override
		public void onDiscoveryStopped(String type) {
		}

		@Override
		public void onServiceFound(NsdServiceInfo service) {
			// a service found again moves to the end: the latest is last
			resolve(service, port -> main.post(() -> serviceFound(service, port)));
		}

		void serviceFound(NsdServiceInfo service, int port) {
			// Removing before putting moves the name to the end of the insertion order. This
			// is what lets connects() and pair() treat the last entry as the latest.
			found.remove(service.getServiceName());
			found.put(service.getServiceName(), port);
			changed.run();
		}

		@Override
		public void onServiceLost(NsdServiceInfo service) {
			main.post(() -> {
				if (found.remove(service.getServiceName()) != null) changed.run();
			});
		}
	}

	private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();

	/** adb's TLS connect services' ports, by service name. */
	private final LinkedHashMap<String, Integer> connect = new LinkedHashMap<>();

	/** adb's TLS pairing services' ports, by service name. */
	private final LinkedHashMap<String, Integer> pairing = new LinkedHashMap<>();

	/** Resolves waiting their turn: {@code {info, done}}. */
	private final ArrayDeque<Object[]> queue = new ArrayDeque<>();

	private boolean resolving;

	public AdbPorts(Context to, Runnable changed) {
		nsd = to.getSystemService(NsdManager.class);
		this.changed = changed;
	}

	/** Start both browses. */
	public void start() {
		discover("_adb-tls-connect._tcp", connect);
		discover("_adb-tls-pairing._tcp", pairing);
	}

	/** Stop the browses. */
	public void stop() {
		for (NsdManager.DiscoveryListener listener : listeners) {
			try {
				nsd.stopServiceDiscovery(listener);
			} catch (Exception ignored) {
			}
		}
		listeners.clear();
	}

	/** Whether any of {@code hosts} is one of this device's own addresses. */
	static boolean mine(List<InetAddress> hosts) {
		var ours = new ArrayList<InetAddress>();

		try {
			// If the interfaces cannot be listed, nothing counts as ours and every service is
			// dropped.
			for (var at = NetworkInterface.getNetworkInterfaces(); at.hasMoreElements(); )
				ours.addAll(Collections.list(at.nextElement().getInetAddresses()));

		} catch (Exception ignored) {
		}

		for (var host : hosts) if (ours.contains(host)) return true;

		return false;

	}

	private void discover(String type, LinkedHashMap<String, Integer> found) {
		Discovery listener = new Discovery(found);
		// The listener is added even when the browse fails to start. stop() then tries it too and
		// ignores the error.
		listeners.add(listener);
		try {
			nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
		} catch (Exception e) {
			Host.log("adb ports: " + e);
		}
	}

	/**
	 * The first of {@code ports} that takes a connection here; with none
	 * found, the fixed port when it does. Else the first of them, or null.
	 */
	public static Integer live(List<Integer> ports) {
		for (Integer port : ports) {
			// Each probe may wait up to 500 ms: three dead ports take about 1.5 s and then yield
			// the first of them.
			if (takes(port)) return port;
		}
		if (ports.isEmpty()) return takes(TCP) ? TCP : null;

		return ports.get(0);
	}

	/** Start the next queued resolve, unless one is running. */
	final void next() {
		// Below 34 the platform resolves one service at a time. This flag keeps a second resolve
		// from starting until the first reports back.
		if (resolving) return;

		Object[] waiting = queue.pollFirst();
		if (waiting == null) return;

		resolving = true;
		Port port = (Port) waiting[1];
		nsd.resolveService((NsdServiceInfo) waiting[0], new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo info, int why) {
				main.post(() -> {
					// A failed resolve still frees the slot, so the rest of the queue keeps
					// moving.
					resolving = false;
					next();
				});
			}

			@Override
			public void onServiceResolved(NsdServiceInfo info) {
				main.post(() -> {
					resolving = false;
					if (mine(Collections.singletonList(info.getHost()))) port.found(info.getPort());
					next();
				});
			}
		});
	}

	/** Resolve one service; {@code done} gets its port when it lives here. */
	private void resolve(NsdServiceInfo info, Port done) {
		if (Build.VERSION.SDK_INT >= 34) {
			NsdManager.ServiceInfoCallback callback = new NsdManager.ServiceInfoCallback() {
				@Override
				public void onServiceInfoCallbackRegistrationFailed(int why) {
				}

				@Override
				public void onServiceInfoCallbackUnregistered() {
				}

				@Override
				public void onServiceLost() {
				}

				@Override
				public void onServiceUpdated(NsdServiceInfo updated) {
					// Only the first update is used; unregistering keeps a later update from
					// reporting the same service again.
					if (mine(updated.getHostAddresses())) done.found(updated.getPort());

					try {
						nsd.unregisterServiceInfoCallback(this);
					} catch (Exception ignored) {
					}
				}
			};
			try {
				// The callback's executor is the main handler, so the found maps are only touched
				// on the main thread here too.
				nsd.registerServiceInfoCallback(info, main::post, callback);
			} catch (Exception e) {
				Host.log("adb ports: " + e);
			}
			return;
		}
		// Queued on the main thread, the same thread that clears the flag and starts the next
		// resolve.
		main.post(() -> {
			queue.addLast(new Object[]{info, done});
			next();
		});
	}

	/** Whether something on this device takes a connection on {@code port}. */
	private static boolean takes(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Forget everything found and browse again. */
	public void again() {
		stop();
		connect.clear();
		pairing.clear();
		queue.clear();
		start();
	}

	/** The connect ports, latest first. */
	public List<Integer> connects() {
		ArrayList<Integer> ports = new ArrayList<>(connect.values());
		// Insertion order runs oldest to newest, so reversing it puts the latest first.
		Collections.reverse(ports);
		return ports;
	}

	/** The latest pairing port, or null. */
	public Integer pair() {
		Integer last = null;
		for (Integer port : pairing.values()) last = port;

		return last;
	}
}
