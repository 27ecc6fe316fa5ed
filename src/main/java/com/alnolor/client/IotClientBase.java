package com.alnolor.client;

import com.alnolor.client.connection.ZYConnection;
import com.alnolor.client.core.AlnolorStatus;
import com.alnolor.client.core.IotConfig;
import com.alnolor.client.core.listener.ClientListener;
import com.alnolor.client.core.listener.state.StateListener;
import com.alnolor.client.event.IotListener;
import com.alnolor.client.event.IotStatus;
import com.alnolor.client.exceptions.ALNOLORException;
import com.alnolor.client.remote.api.AlnolorRemoteApi;
import com.alnolor.client.storage.FileAccess;
import com.alnolor.common.ZhuYunIT.payload.PingReqFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One endpoint client: its key pair and keyhash, its link to the IoT server and the lifecycle
 * (start, pause, resume, stop) reported to its state listener and to the Online of its api.
 */
public abstract class IotClientBase implements IotClientApi {
    private static final Logger LOG = LoggerFactory.getLogger(IotClientBase.class);
    private static final String PRIVATE_KEY = "iot_key.private";
    private static final String PUBLIC_KEY = "iot_key.public";
    private static final int KEEP_ALIVE_SECONDS = 30;

    public static String savePath;
    private static IotConfig config;

    public final AlnolorRemoteApi api = new AlnolorRemoteApi();
    public final AlnolorStatus status = new AlnolorStatus();
    public int blockSize = 512;

    private final ALNOLORClientStateListener stateListener;
    private final KeyPair keyPair;
    private final byte[] keyhashBytes;
    private final String keyhash;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "iot-timer");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> pingTask;
    private volatile boolean started;
    private volatile boolean paused;
    private IotCallback callback;
    private StateListener clientStateListener;
    private int retryCount;

    protected IotClientBase(IotClientBackend backend, ALNOLORClientStateListener stateListener, boolean autoKeys)
            throws GeneralSecurityException, IOException {
        this.stateListener = stateListener;
        this.keyPair = loadKeys(backend.getTransport(), autoKeys);
        this.keyhashBytes = MessageDigest.getInstance("SHA-1").digest(keyPair.getPublic().getEncoded());
        this.keyhash = backend.getSession().encodeToString(keyhashBytes);
        status.connection = new ZYConnection(this);
        status.sdk = backend.getSdk();
        setCallback(new ConnectOnChange(this));
    }

    public static void configure(String servers, String dir) {
        config = new IotConfig(servers);
        savePath = dir;
    }

    private static KeyPair loadKeys(FileAccess files, boolean autoKeys) throws GeneralSecurityException, IOException {
        KeyFactory factory = KeyFactory.getInstance("EC");
        if (files.exists(PRIVATE_KEY) && files.exists(PUBLIC_KEY)) {
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(readAll(files.openInput(PUBLIC_KEY)))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(readAll(files.openInput(PRIVATE_KEY)))));
        }
        if (!autoKeys) {
            throw new GeneralSecurityException("no endpoint keys");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        try (OutputStream out = files.openOutput(PUBLIC_KEY)) {
            out.write(pair.getPublic().getEncoded());
        }
        try (OutputStream out = files.openOutput(PRIVATE_KEY)) {
            out.write(pair.getPrivate().getEncoded());
        }
        return pair;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    public String getKeyhash() {
        return keyhash;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public synchronized void start() {
        try {
            openLink();
            started = true;
            paused = false;
            pingTask = TIMER.scheduleAtFixedRate(() -> {
                if (!paused) {
                    status.connection.send(new PingReqFrame());
                }
            }, KEEP_ALIVE_SECONDS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
            stateListener.onStarted();
        } catch (IOException e) {
            stateListener.onStartFailure(new ALNOLORException(e));
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        pingTask.cancel(false);
        status.connection.close();
        stateListener.onStopped();
    }

    @Override
    public synchronized void pause() {
        if (!started || paused) {
            stateListener.onPauseFailure(new ALNOLORException(new IllegalStateException("client is not running")));
            return;
        }
        paused = true;
        status.connection.close();
        stateListener.onPaused();
    }

    @Override
    public synchronized void resume() {
        try {
            openLink();
            paused = false;
            stateListener.onResumed();
        } catch (IOException e) {
            stateListener.onResumeFailure(new ALNOLORException(e));
        }
    }

    @Override
    public synchronized void connect() {
        if (!started || paused) {
            return;
        }
        try {
            openLink();
        } catch (IOException e) {
            LOG.info("reconnect failed: {}", e.toString());
            TIMER.schedule(callback::notifyChanged, 2, TimeUnit.SECONDS);
        }
    }

    @Override
    public synchronized void disconnect() {
        status.connection.close();
    }

    private void openLink() throws IOException {
        if (config == null) {
            throw new IOException("no IoT server configured");
        }
        status.connection.open(config.host, config.port, KEEP_ALIVE_SECONDS, keyhashBytes);
    }

    public void onConnack(boolean accepted) {
        if (api.online == null) {
            return;
        }
        if (accepted) {
            api.online.onIOTConnect();
        } else {
            api.online.onIOTDisConnect();
        }
    }

    /**
     * A link lost while the client runs is reported and opened again after a short wait.
     */
    public void onLinkClosed(boolean lost) {
        if (api.online != null) {
            api.online.onIOTDisConnect();
        }
        if (lost && started && !paused && callback != null) {
            TIMER.schedule(callback::notifyChanged, 2, TimeUnit.SECONDS);
        }
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    @Override
    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    @Override
    public IotConfig getConfig() {
        return config;
    }

    @Override
    public IotStatus getStatus() {
        return status;
    }

    @Override
    public String getDeviceId() {
        return keyhash;
    }

    @Override
    public ClientListener getListener() {
        return stateListener;
    }

    @Override
    public void setCallback(IotCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setStateListener(StateListener stateListener) {
        this.clientStateListener = stateListener;
    }

    @Override
    public void subscribe(List<String> variables, IotListener listener) {
        throw new UnsupportedOperationException("variable subscriptions are not served by this link");
    }
}
