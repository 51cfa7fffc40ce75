package app.plugin;

import android.util.Log;

import app.device.PumpTask;
import app.device.SocketPair;
import app.device.TcpGateway;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one action chosen by kind with a target and an argument.
 * Kind 19: target is a TcpGateway and arg a local connection it accepted; the connection is
 * bridged both ways to the device service.
 * Kind 5: posted by a linked library with its audio session holder and id; the app does nothing
 * with it.
 */
public final class PairTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public PairTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        if (kind == 19) {
            bridgeToDevice((TcpGateway) target, (Socket) arg);
        }
    }

    /**
     * Opens the device socket through the device network and starts one pump per direction. A
     * device that can't be reached, or a gateway closed meanwhile, closes the local socket.
     */
    private static void bridgeToDevice(TcpGateway gateway, Socket local) {
        SocketPair pair = null;
        try {
            Socket device = gateway.openDeviceSocket();
            pair = new SocketPair(local, device);
            gateway.connections.add(pair);
            // Checked after adding: a close that ran meanwhile either saw the pair or set the flag.
            if (gateway.closed) throw new IllegalStateException("gateway closed");
            AtomicInteger remaining = new AtomicInteger(2);
            gateway.executor.execute(new PumpTask(gateway, pair, remaining, 0));
            gateway.executor.execute(new PumpTask(gateway, pair, remaining, 1));
        } catch (Exception e) {
            Log.w("DeviceTcpGateway", "Unable to reach " + gateway.target.host + ":" + gateway.target.port, e);
            if (pair != null) {
                gateway.connections.remove(pair);
                pair.close();
            } else {
                try {
                    local.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
