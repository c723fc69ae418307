/*
 * Drives MainActivity's Bluetooth versus flow through Robolectric's adapter, device and socket
 * shadows. search asks for Bluetooth to be enabled, then searches and lists devices. A connect or
 * an incoming peer opens a socket whose streams the test writes and reads, and the end of a
 * connection reports a session code. The accept, connect and connected threads are static fields
 * of MainActivity that tests join or wait on, and allRefresh clears that state after each test.
 */
package com.miveza.kof2012a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Bluetooth versus play, with Robolectric's Bluetooth shadows as the device and its peers. */
public class BluetoothTest extends AppTest {

	@After
	public void refresh() {
		MainActivity.allRefresh();
	}

	static BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	static void broadcast(String action, BluetoothDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idles so that the registered receiver handles the broadcast before the caller checks.
		idle();
	}

	/** checkBluetooth finds the adapter; isBluetooth asks to enable it while it is off, and searches once it is on. */
	static BluetoothAdapter search(MainActivity activity, BluetoothDevice... bonded) {
		assertTrue(MainActivity.checkBluetooth());
		BluetoothAdapter adapter = MainActivity.mBluetoothAdapter;
		// The first call, with the adapter off, only asks to enable it; the second, once it is on,
		// asks for discoverability and starts discovery.
		MainActivity.isBluetooth();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Set.of(bonded));
		MainActivity.isBluetooth();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertTrue(adapter.isDiscovering());
		return adapter;
	}

	@Test
	public void searchListsDevicesThenConnectsAndExchangesBytes() throws Exception {
		MainActivity activity = start().get();
		BluetoothDevice bonded = device("00:11:22:33:44:01", "Bonded", BluetoothDevice.BOND_BONDED);
		BluetoothDevice found = device("00:11:22:33:44:02", "Found", BluetoothDevice.BOND_NONE);
		search(activity, bonded);
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		// Found is broadcast twice and Bonded once more, yet the list holds each device once, with
		// Bonded first and names and addresses in matching order.
		broadcast(BluetoothDevice.ACTION_FOUND, found);
		broadcast(BluetoothDevice.ACTION_FOUND, bonded);
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertTrue(engine().contains("searchData([Bonded, Found], [00:11:22:33:44:01, 00:11:22:33:44:02])"));
		// Once discovery has finished, the accept thread is listening for an incoming peer.
		assertTrue(MainActivity.aThread.isAlive());

		// Index 0 is the first listed device, Bonded; state 2 is reported once the connection is
		// up.
		MainActivity.BluetoothConnect(0);
		BluetoothSocket peer = MainActivity.BTSocketConnect;
		awaitEngine("setConnectionState(2)");
		MainActivity.BluetoothSendMessage(new byte[] { 7, 8 });
		byte[] sent = new byte[2];
		shadowOf(peer).getOutputStreamSink().read(sent);
		assertArrayEquals(new byte[] { 7, 8 }, sent);
		shadowOf(peer).getInputStreamFeeder().write(new byte[] { 1, 2, 3 });
		// Bytes fed into the socket's input reach the engine with their count and hex digits.
		awaitEngine("receiveData(3 bytes 010203)");

		MainActivity.BluetoothCancel();
		// Cancelling reports state 4 and session(3, 0) and clears the connected thread.
		assertTrue(engine().containsAll(List.of("setConnectionState(4)", "session(3, 0)")));
		assertNull(MainActivity.nThread);
		MainActivity.allRefresh();
		assertNull(MainActivity.mBluetoothAdapter);
	}

	@Test
	public void discoveryThatFoundNothingStartsAgain() {
		BluetoothAdapter adapter = search(start().get());
		adapter.cancelDiscovery();
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		// With nothing found and nothing bonded, the finish broadcast starts discovery again and
		// no list is sent.
		assertTrue(adapter.isDiscovering());
		assertFalse(engine().toString().contains("searchData"));
	}

	@Test
	public void peerThatConnectsToTheListeningSocketIsServedUntilItCloses() throws Exception {
		search(start().get());
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:02", "Found", BluetoothDevice.BOND_NONE));
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		Thread listening = MainActivity.aThread;
		// Reads the accept thread's private server socket through reflection, so that a peer can
		// be connected to it.
		Field server = MainActivity.AcceptThread.class.getDeclaredField("mmServerSocket");
		server.setAccessible(true);
		BluetoothSocket peer = shadowOf((BluetoothServerSocket) server.get(listening))
				.deviceConnected(device("00:11:22:33:44:03", "Peer", BluetoothDevice.BOND_NONE));
		// The accept thread ends after one accepted peer, which reports state 2 but no session end
		// yet.
		listening.join(5000);
		assertTrue(engine().contains("setConnectionState(2)"));
		assertFalse(engine().contains("session(1, 0)"));

		// Closing the feeder ends the input stream; the connected thread then ends with exactly
		// one session(1, 0) and no data.
		shadowOf(peer).getInputStreamFeeder().close();
		MainActivity.nThread.join(5000);
		assertEquals(1, engine().stream().filter("session(1, 0)"::equals).count());
		assertFalse(engine().toString().contains("receiveData"));
	}

	@Implements(BluetoothAdapter.class)
	public static class AdapterThatCannotListen extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Listening fails at once, so the accept thread ends and reports session(1, 0).
			throw new IOException("Bluetooth is unavailable");
		}
	}

	@Test
	@Config(shadows = AdapterThatCannotListen.class)
	public void listeningThatCannotStartEndsWithTheErrorCode() throws Exception {
		search(start().get(), device("00:11:22:33:44:01", "Bonded", BluetoothDevice.BOND_BONDED));
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		MainActivity.aThread.join(5000);
		assertFalse(MainActivity.aThread.isAlive());
		assertTrue(engine().contains("session(1, 0)"));
	}

	@Implements(BluetoothDevice.class)
	public static class DeviceWithoutSocket extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Every socket request fails, so the connect thread ends with session(1, 0).
			throw new IOException("no socket");
		}
	}

	@Test
	@Config(shadows = DeviceWithoutSocket.class)
	public void connectingWithoutASocketEndsWithTheErrorCode() throws Exception {
		search(start().get(), device("00:11:22:33:44:01", "Bonded", BluetoothDevice.BOND_BONDED));
		MainActivity.BluetoothConnect(0);
		MainActivity.cThread.join(5000);
		assertTrue(engine().contains("session(1, 0)"));
	}
}
