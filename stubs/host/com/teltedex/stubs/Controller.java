package com.teltedex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the motor controller, a Bluetooth LE device, under Robolectric. It offers the
 * controller's service, takes the frames the app writes (0x66, cmd, len, payload, sum of all
 * before) and answers them from its own parameter blocks and live readings. It acts as a 2022
 * controller or an older one. Not the real device and not its firmware.
 */
public class Controller {

  private static final UUID SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
  private static final UUID RX = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
  private static final UUID CTRL = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9");
  private static final UUID TX = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
  private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final int START = 0x66;
  private static final int PIECE = 18;
  private static final long ADVERTISING_INTERVAL = 100;
  private static final List<Integer> READS = Arrays.asList(0x10, 0x18, 0x19, 0x1A, 0x1C, 0x1D);
  private static final List<Integer> WRITES = Arrays.asList(0x28, 0x29, 0x2A, 0x2C, 0x2D);

  public final String address;
  public final String name;
  public final boolean is2022;
  /** Its own key table for the answer on the control path. */
  public int[] key = {0, 0, 0, 0};

  // Live readings
  public int rpm;
  public int voltage; // 0.1 V
  public int current; // 0.1 A
  public int controllerTemp; // °C
  public int motorTemp; // °C
  public int gear; // 1 ECO, 2 NORMAL, 3 SPORT
  public int states; // undervoltage 0x01, stall 0x02, throttle 0x04 and 0x08, EBS 0x10, key 0x20
  public int faults; // MOSFET 0x01, drive 0x02, overcurrent 0x04 … motor over-temperature 0x80
  public int hours;
  public int minutes;
  /** While true, meter polls go unanswered, as when the signal is lost. */
  public boolean silent;

  /** Parameter blocks, by the low nibble of the read (0x1X) and write (0x2X) commands. */
  private final byte[][] blocks = new byte[16][];
  /** Commands of the frames taken, in order. */
  public final List<Integer> commands = new ArrayList<>();

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final BluetoothGattService service =
      new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
  private final BluetoothGattCharacteristic rx = characteristic(RX, true);
  private final BluetoothGattCharacteristic ctrl = characteristic(CTRL, true);
  private final BluetoothGattCharacteristic tx = characteristic(TX, false);
  private final Set<UUID> notifying = new HashSet<>();
  private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
  private BluetoothGatt gatt;
  private BluetoothGattCallback app;
  private boolean busy;

  public Controller(boolean is2022) {
    this.is2022 = is2022;
    this.address = is2022 ? "C0:DE:20:22:00:01" : "C0:DE:20:19:00:01";
    this.name = is2022 ? "Controller 2022" : "Controller";
    service.addCharacteristic(rx);
    service.addCharacteristic(ctrl);
    service.addCharacteristic(tx);
    resetParameters();
  }

  private static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notify) {
    int properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
    if (notify) {
      properties |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    }
    BluetoothGattCharacteristic c =
        new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
    if (notify) {
      c.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
    }
    return c;
  }

  /** Factory parameters, restored by the 2022 default command 0x41. */
  private void resetParameters() {
    for (int i = 0; i < blocks.length; i++) {
      blocks[i] = new byte[32];
    }
    if (is2022) {
      put16(blocks[1], 0, 300); // bus current 30.0 A
      put16(blocks[1], 2, 1000); // phase current 100.0 A
      blocks[1][4] = 4; // pole pairs
      blocks[1][8] = 100; // sport %
      blocks[1][12] = 80; // normal %
      blocks[1][16] = 60; // eco %
      put16(blocks[1], 19, 546); // max voltage 54.6 V
      put16(blocks[1], 21, 420); // undervoltage 42.0 V
      blocks[1][26] = 50; // reversing %
    } else {
      put16(blocks[0], 8, 100); // current scale
      put16(blocks[0], 10, 100); // current gain
      put16(blocks[0], 16, 100); // bus current scale
      put16(blocks[0], 18, 20); // voltage scale
      put16(blocks[8], 2, 5461); // phase angle 30°
      put16(blocks[8], 4, 4); // pole pairs
      put16(blocks[8], 6, 3000); // rated speed
      put16(blocks[8], 12, volts(54)); // maximum working voltage
      put16(blocks[8], 16, volts(30)); // minimum working voltage: a 48 V battery
      put16(blocks[8], 18, volts(42)); // undervoltage protection
      put16(blocks[8], 26, volts(45)); // current decrease voltage
      put16(blocks[9], 0, 397); // start-up phase current 20 A
      put16(blocks[9], 4, 1986); // maximum phase current 100 A
      put16(blocks[9], 10, 300); // battery current 30 A
      put16(blocks[10], 16, 300); // acceleration
      put16(blocks[12], 2, 50); // reversing %
      put16(blocks[13], 14, 100); // sport %
      put16(blocks[13], 16, 80); // normal %
      put16(blocks[13], 18, 60); // eco %
    }
  }

  private int volts(int v) {
    return Math.round(v * get16(blocks[0], 18) * 32768f / 3300);
  }

  /** The pole pairs that its motor block holds. */
  private int polePairs() {
    return is2022 ? blocks[1][4] & 0xFF : get16(blocks[8], 4);
  }

  /** A copy of a parameter block: 1 is the 2022 block, 0x0..0xD the older ones. */
  public byte[] block(int i) {
    return blocks[i].clone();
  }

  public static int get16(byte[] b, int i) {
    return (short) (((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF));
  }

  private static void put16(byte[] b, int i, int v) {
    b[i] = (byte) (v >> 8);
    b[i + 1] = (byte) v;
  }

  /**
   * Switches the phone's Bluetooth on; from then on the controller advertises and accepts the
   * connections the app makes to its address.
   */
  public void inRange() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::accept);
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            for (BluetoothAdapter.LeScanCallback scan :
                new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
              scan.onLeScan(device, -60, new byte[0]);
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL);
          }
        });
  }

  /** The link drops, as when the controller is switched off for a moment. */
  public void drop() {
    if (gatt != null) {
      BluetoothGatt dropped = gatt;
      gatt = null;
      handler.post(() -> shadowOf(dropped).notifyDisconnection(address));
    }
  }

  private void accept(BluetoothGatt newGatt) {
    ShadowBluetoothGatt shadow = shadowOf(newGatt);
    app = shadow.getGattCallback();
    shadow.setGattCallback(new Link());
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(rx);
    shadow.allowCharacteristicNotification(ctrl);
    gatt = newGatt;
    busy = false;
    notifying.clear();
    frame.reset();
    // The app reads its gatt field in the callback, so the connection completes later.
    handler.post(() -> shadow.notifyConnection(address));
  }

  /** Hands every callback on to the app's, and takes what the app writes. */
  private class Link extends BluetoothGattCallback {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      app.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
      app.onCharacteristicChanged(g, c);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      byte[] value = d.getValue();
      complete(g, () -> {
        if (CONFIG.equals(d.getUuid())
            && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
          notifying.add(d.getCharacteristic().getUuid());
        }
        app.onDescriptorWrite(g, d, status);
      });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      byte[] value = c.getValue();
      complete(g, () -> {
        app.onCharacteristicWrite(g, c, status);
        take(value);
      });
    }
  }

  /**
   * Like the radio, it takes one write at a time and completes it later: a write made before the
   * last one completed is lost.
   */
  private void complete(BluetoothGatt g, Runnable done) {
    if (busy || g != gatt) {
      return;
    }
    busy = true;
    handler.post(() -> {
      if (g == gatt) {
        busy = false;
        done.run();
      }
    });
  }

  private void take(byte[] data) {
    if (frame.size() == 0 && data.length > 0 && (data[0] & 0xFF) != START) {
      control(data);
      return;
    }
    frame.write(data, 0, data.length);
    byte[] f = frame.toByteArray();
    while (f.length >= 4 && (f[0] & 0xFF) == START && f.length >= (f[2] & 0xFF) + 4) {
      int len = f[2] & 0xFF;
      byte sum = 0;
      for (int i = 0; i < len + 3; i++) {
        sum += f[i];
      }
      if (sum == f[len + 3]) {
        answer(f[1] & 0xFF, Arrays.copyOfRange(f, 3, 3 + len));
      }
      f = Arrays.copyOfRange(f, len + 4, f.length);
    }
    if (f.length > 0 && (f[0] & 0xFF) != START) {
      f = new byte[0];
    }
    frame.reset();
    frame.write(f, 0, f.length);
  }

  /** The control path: an acknowledgement [1, r, …] is answered as getBackAck checks it. */
  private void control(byte[] data) {
    if (data[0] != 1 || data.length < 2) {
      return;
    }
    byte r = data[1];
    byte[] answer = {1, r, 0, 0, 0, 0};
    for (int i = 0; i < 4; i++) {
      answer[i + 2] = (byte) (key[i] ^ r);
    }
    notify(ctrl, answer);
  }

  private void answer(int cmd, byte[] payload) {
    commands.add(cmd);
    int index = cmd & 0x0F;
    if (cmd == 0x02) {
      send(0x02, is2022 ? version() : new byte[0]);
    } else if (cmd == 0x42 && !is2022 || cmd == 0x51 && is2022) {
      if (!silent) {
        send(is2022 ? 0x5A : 0x42, meter());
      }
    } else if (is2022) {
      if (cmd == 0x11) {
        send(0x1A, blocks[1]);
      } else if (cmd == 0x21 && payload.length == 32) {
        blocks[1] = payload;
        send(0x2A, new byte[0]);
      } else if (cmd == 0x31) {
        send(0x3A, new byte[] {1});
      } else if (cmd == 0x41) {
        resetParameters();
        send(0x4A, new byte[] {1});
      }
    } else if (READS.contains(cmd)) {
      send(cmd, blocks[index]);
    } else if (WRITES.contains(cmd) && payload.length == 32) {
      blocks[index] = payload;
      send(cmd, payload);
    } else if (cmd == 0x80) {
      send(0x03, new byte[0]);
    }
  }

  private byte[] version() {
    byte[] v = new byte[12];
    byte[] text = "SIM-2022.01".getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(text, 0, v, 1, text.length);
    return v;
  }

  private byte[] meter() {
    byte[] m = new byte[is2022 ? 17 : 11];
    put16(m, 0, rpm * 6 * polePairs() / 120);
    m[2] = (byte) states;
    m[3] = (byte) faults;
    put16(m, 4, voltage);
    put16(m, 6, current);
    m[8] = (byte) (controllerTemp + 25);
    m[9] = (byte) motorTemp;
    m[10] = (byte) gear;
    if (is2022) {
      put16(m, 14, hours);
      m[16] = (byte) minutes;
    }
    return m;
  }

  private void send(int cmd, byte[] payload) {
    byte[] f = new byte[payload.length + 4];
    f[0] = (byte) START;
    f[1] = (byte) cmd;
    f[2] = (byte) payload.length;
    System.arraycopy(payload, 0, f, 3, payload.length);
    for (int i = 0; i < payload.length + 3; i++) {
      f[payload.length + 3] += f[i];
    }
    for (int i = 0; i < f.length; i += PIECE) {
      notify(rx, Arrays.copyOfRange(f, i, Math.min(f.length, i + PIECE)));
    }
  }

  private void notify(BluetoothGattCharacteristic c, byte[] value) {
    BluetoothGatt to = gatt;
    handler.post(
        () -> {
          if (to == gatt && notifying.contains(c.getUuid())) {
            c.setValue(value);
            app.onCharacteristicChanged(to, c);
          }
        });
  }
}
