/*
 * Keeps one process-wide Netty client connection to the FOTA server and lets callers swap a
 * request handler into it. installHandler, under a fair lock, sets the connect flag of its
 * MyClientHandler, makes sure a connection exists, then puts the caller's handler into the
 * pipeline under the name "my" and fires channelActive so that handler sends its request. connect
 * builds a new event loop group and bootstrap only when there is no group or no connect future
 * yet. The pipeline gets a ByteArrayDecoder and an OtaTcpDecoder that forwards byte counts to
 * listener. shutdown drops the group but keeps the old future, so getPipeline checks whether that
 * channel is still open before reusing it.
 */
package com.alnolor.sdk.fota;

import com.alnolor.sdk.fota.tcpdecoder.OtaTcpDecoder;
import com.alnolor.sdk.fota.tcpdecoder.ReceiveListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.util.internal.PlatformDependent;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FotaConnector {
    public static String account = "fota_update@example";

    /**
     * Fota client host address
     */
    public static int port = 9324;
    public static String host = "fota.iot-vendor.example";

    public static int backupPort = 2748;

    private static FotaConnector instance;
    private static final Logger LOG = LoggerFactory.getLogger(FotaConnector.class);
    private ExecutorService executor = Executors.newCachedThreadPool();
    private EventLoopGroup eventLoopGroup;
    private MyClientHandler clientHandler;
    private ReentrantLock lock = new ReentrantLock(true);
    private Condition consumeCeildinit = lock.newCondition();
    public ReceiveListener listener;
    Bootstrap bootstrap;
    ChannelFuture channelFuture;

    private FotaConnector() {

        if (clientHandler == null) {
            this.clientHandler = new MyClientHandler();
        }
    }

    private ReceiveListener getListener() {
        return this.listener;
    }


    /**
     * getPipeline("my") already removes any old "my" handler and fires channelActive before the
     * new one is in place; the second fire after addLast is the one that reaches the new handler.
     */
    private void replaceHandler(SimpleChannelInboundHandler handler) {
        // Sets the flag that makes MyClientHandler pass reads and close events to its children
        // instead of closing the channel.
        clientHandler.setConnectFlag(true);
        connect();
        ChannelPipeline pl = getPipeline("my");
        if (pl != null) {
            if (pl.get("my") != null) {
                pl.remove("my");
            }
            pl.addLast("my", handler);
            pl.fireChannelActive();
        }
    }

    /**
     * Port 0 leaves the current port unchanged, so only the host is replaced.
     */
    private static void setHost(String host) {
        configure(host, 0);
    }


    /**
     * Loads the class without initializing it; any failure, including a missing class, yields
     * false.
     */
    private static boolean isAndroidAvailable() {
        boolean a = false;
        try {
            Class<?> aClass = Class.forName("android.app.Application", false, PlatformDependent.getSystemClassLoader());
            a = true;
        } catch (Throwable e) {

        }
        return a;
    }

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot build two.
     */
    public static synchronized FotaConnector getInstance() {
        if (instance == null) {
            instance = new FotaConnector();
        }
        return instance;
    }

    private static void setPort(int port) {
        configure(null, port);
    }

    private void setListener(ReceiveListener listener) {
        this.listener = listener;
    }

    /**
     * A port of 0 or less, or a null or blank host, leaves the current value. New values only
     * affect the next bootstrap built in connect.
     */
    public static void configure(String host, int port) {
        if (port > 0)
            FotaConnector.port = port;
        if (host != null && host.trim().length() > 0)
            FotaConnector.host = host;
    }

    /**
     * Runs under the instance monitor so concurrent callers do not build two groups; with a live
     * group and a future already set it does nothing.
     */
    private void connect() {
        synchronized (this) {
            if (eventLoopGroup == null||channelFuture==null) {
                eventLoopGroup = new NioEventLoopGroup();
                bootstrap = new Bootstrap();
                System.out.println("::Fota:"+host);
                bootstrap.group(eventLoopGroup)// 绑定线程池
                        .channel(NioSocketChannel.class)//指定使用的channel,NioSocketChannel用于创建客户端Channel
                        .remoteAddress(new InetSocketAddress(host, port))//绑定连接端口和主机地址
                        .handler(new ChannelInitializer<SocketChannel>() {//绑定客户端连接时候触发操作
                            @Override
                            protected void initChannel(SocketChannel ch) {
                                ch.pipeline().addLast("1", new ByteArrayDecoder());
                                ch.pipeline().addLast("2", new OtaTcpDecoder() {
                                    @Override
                                    public void onReceivedBytes(int len, int type) {
                                        // Runs the decoder's own handling first, then forwards to
                                        // the listener if one is set at the time the bytes arrive.
                                        super.onReceivedBytes(len, type);
                                        if (FotaConnector.this.listener != null) {
                                            FotaConnector.this.listener.onReceivedBytes(len, type);
                                        }
                                    }
                                });
                            }
                        })
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000);//连接超时时间
                try {
                    // sync blocks for up to the 3000 ms timeout. A connect failure shuts the
                    // group down and is rethrown from here.
                    channelFuture = bootstrap.connect().sync();
                    channelFuture.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) {
                            if (!future.isSuccess()) {
                                future.cause().printStackTrace();
                                shutdown();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.err.println("" + e.toString());
                    shutdown();
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    // Any other failure also drops the group before being rethrown, so the next
                    // connect starts from scratch.
                    shutdown();
                    throw t;
                }
            }
        }
    }

    /**
     * Shutdown is asynchronous. Nulling the field makes the next connect build a fresh group, even
     * though channelFuture still points at the old channel.
     */
    public final void shutdown() {
        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
            eventLoopGroup = null;
        }
    }

    /**
     * Returns the pipeline of the current channel, reconnecting once if that channel has closed,
     * with the handler called name removed and channelActive fired. It returns null when no
     * connection could be set up.
     */
    public final ChannelPipeline getPipeline(String name) {
        ChannelPipeline pl = null;
        if (channelFuture == null) connect();
        if (channelFuture != null) {
            Channel channel = channelFuture.channel();
            if (channel != null) {
                if (!channel.isOpen()) {
                    shutdown();
                    connect();
                    // After a successful reconnect the field holds the new future, so the channel
                    // is read again rather than reusing the closed one.
                    channel = channelFuture.channel();
                }
                pl = channel.pipeline();
                if (pl != null) {
                    if (pl.get(name) != null) {
                        pl.remove(name);
                    }
                    pl.fireChannelActive();
                }
            }
        }
        return pl;
    }

    /**
     * The fair lock makes concurrent installs run one at a time, in arrival order.
     */
    public final void installHandler(SimpleChannelInboundHandler handler) {
        lock.lock();
        try {
            replaceHandler(handler);
        } finally {
            lock.unlock();
        }
    }
}
