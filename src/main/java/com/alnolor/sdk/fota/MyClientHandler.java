/*
 * Acts as one parent handler in a channel pipeline and fans a shared connection out to several
 * request handlers. addNettyChildHandler queues children as pending, and channelActive moves every
 * pending child to the active list and calls its channelActive so it sends its request.
 * channelRead routes each frame by its first byte (18, 19, 7, 8, 9) to the first active child of
 * the matching class and then drops that child; other types go to the child that last took a
 * frame. Close and error events go to the active children, or to that last child when none remain.
 * After that the connector is shut down or the channel is closed. One fair lock guards both lists
 * and the current child.
 */
package com.alnolor.sdk.fota;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class MyClientHandler extends SimpleChannelInboundHandler<ByteBuf>
        implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(MyClientHandler.class);
    /**
     * Children that have been added but not yet activated.
     */
    private List<SimpleChannelInboundHandler> nettyChildHandlers0 = new ArrayList<SimpleChannelInboundHandler>();
    /**
     * Activated children still waiting for their reply, in the order they were activated.
     */
    private List<SimpleChannelInboundHandler> nettyChildHandlers = new ArrayList<SimpleChannelInboundHandler>();
    private Map<Integer, Integer> map = new HashMap<Integer, Integer>();

    private final Integer mapK1 = 1;
    private final Integer mapK2 = 2;
    byte reqCode = -1;
    /**
     * When false, every read closes the channel and shuts the connector down, and close and error
     * events are not passed to children.
     */
    boolean flag = true;
    /**
     * The child that took the last routed frame; reset to null whenever pending children are
     * activated.
     */
    private SimpleChannelInboundHandler currentHandler = null;
    private ReentrantLock lock = new ReentrantLock(true);


    /**
     * Called while channelRead or exceptionCaught already holds the lock, which the reentrant lock
     * allows; an index past the end is ignored.
     */
    private void removeCompleteClientHandler(int index) {
        try {
            lock.lock();
            if (nettyChildHandlers.size() > index)
                nettyChildHandlers.remove(index);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }


    private void removeCompleteClientHandler(SimpleChannelInboundHandler handler) {
        nettyChildHandlers.remove(handler);
        map.remove(mapK2);
    }

    /**
     * Null handlers are ignored; a queued child does nothing until the next channelActive.
     */
    public void addNettyChildHandler(SimpleChannelInboundHandler handler) {
        lock.lock();
        if (handler != null) {
            if (handler instanceof ClientCheckDevVersionHandler) {
                int s = 0;
                if (map.containsKey(mapK1)) {
                    s = map.get(mapK1);
                }
                map.put(mapK1, s);
            } else if (handler instanceof ClientGetDevProgressHandler) {
                int s = 0;
                if (map.containsKey(mapK2)) {
                    s = map.get(mapK2);
                }
                map.put(mapK2, s);
            } else if (handler instanceof ClientDownloadHandler) {
                int s = 0;
                if (map.containsKey(mapK2)) {
                    s = map.get(mapK2);
                }
                map.put(mapK2, s);
            } else if (handler instanceof ClientUploadBinVersionHandler) {
                int s = 0;
                if (map.containsKey(mapK2)) {
                    s = map.get(mapK2);
                }
                map.put(mapK2, s);
            } else if (handler instanceof ClientUploadProfileVersionHandler) {
                int s = 0;
                if (map.containsKey(mapK2)) {
                    s = map.get(mapK2);
                }
                map.put(mapK2, s);
            }

            nettyChildHandlers0.add(handler);
        }
        lock.unlock();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        lock.lock();
        try {
            // Each pending child is activated with this parent's context, so every request is
            // written on the same channel.
            int size = nettyChildHandlers0.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    nettyChildHandlers.add(nettyChildHandlers0.get(i));

                    nettyChildHandlers0.get(i).channelActive(ctx);
                }
            }


            currentHandler = null;
            // Only children that made it into the active list are removed from pending.
            nettyChildHandlers0.removeAll(nettyChildHandlers);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        lock.lock();
        try {
        // With the flag set, every active child is told of the close and the list is emptied; when
        // none is active, the last routed child is told instead.
        if (flag) {

            int size = nettyChildHandlers.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    nettyChildHandlers.get(i).channelInactive(ctx);
                }
                nettyChildHandlers.clear();
            } else {

                if (currentHandler != null) {
                    currentHandler.channelInactive(ctx);
                }
            }
        }
        // The connector is shut down whether or not the flag is set.
        FotaConnector.getInstance().shutdown();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Because channelRead is overridden, SimpleChannelInboundHandler's own release never runs here
     * and channelRead0 is never reached; the finally block releases any frame that no child took.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!flag) {
            ReferenceCountUtil.release(msg);
            ctx.close();
            FotaConnector.getInstance().shutdown();
            return;
        }
        lock.lock();
        boolean handled = false;
        try {
        int size = nettyChildHandlers.size();
        int type = 0;
        int whI = -1;
        if (size > 0) {
            if (!(msg instanceof ByteBuf)) {

                // A message that is not a ByteBuf becomes an error for the first active child,
                // which is then removed.
                nettyChildHandlers.get(0).exceptionCaught(ctx, new Throwable("response exp"));
                whI = 0;

            } else {

                ByteBuf buf = (ByteBuf) msg;

                // Reading the type needs at least two bytes; a one-byte frame keeps type 0 and
                // takes the unknown-type path.
                if (buf.readableBytes() > 1) {
                    type = buf.getByte(0) & 0xff;
                }
                for (int i = 0; i < size; i++) {
                    final SimpleChannelInboundHandler handler = nettyChildHandlers.get(i);
                    // For example, a frame starting with 19 skips every child until the first
                    // ClientGetDevProgressHandler, which gets the frame and is removed.
                    if (type == 18) {
                        if (!(handler instanceof ClientCheckDevVersionHandler)) {
                            continue;
                        }
                    } else if (type == 19) {
                        if (!(handler instanceof ClientGetDevProgressHandler)) {
                            continue;
                        }
                    } else if (type == 7) {
                        if (!(handler instanceof ClientDownloadHandler)) {
                            continue;
                        }
                    } else if (type == 8) {
                        if (!(handler instanceof ClientUploadBinVersionHandler)) {
                            continue;
                        }
                    } else if (type == 9) {
                        if (!(handler instanceof ClientUploadProfileVersionHandler)) {
                            continue;
                        }
                    } else {
                        // unknown type: hand the data to the last active handler
                        if (currentHandler != null) {
                            handled = true;
                            currentHandler.channelRead(ctx, msg);
                        }
                        break;
                    }
                    // SimpleChannelInboundHandler children release what they accept by default, so
                    // marking the frame handled keeps the finally block from releasing it a second
                    // time.
                    handled = true;
                    handler.channelRead(ctx, msg);
                    currentHandler = handler;
                    whI = i;
                    break;
                }
            }
        }
        // The child that got the frame, or the error for a frame that is not a ByteBuf, is removed.
        // When no child matched or the type was unknown, every child stays for its own reply.
        if (whI >= 0) {
            // Removal uses the index found above while the lock is still held, so the list cannot
            // shift in between.
            this.removeCompleteClientHandler(whI);
        }
        } finally {
            if (!handled) {
                ReferenceCountUtil.release(msg);
            }
            lock.unlock();
        }
    }

    /**
     * Never called, because channelRead above does all the routing.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {

    }

    /**
     * The first active child gets the error and is removed; with none active, the last routed
     * child is told. The channel is closed even when the flag is off.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        lock.lock();
        try {
        if (flag) {
            int size = nettyChildHandlers.size();
            if (size > 0) {
                final SimpleChannelInboundHandler handler = nettyChildHandlers.get(0);
                handler.exceptionCaught(ctx, cause);
                LOG.warn("此处异常{}", cause);
                this.removeCompleteClientHandler(0);
            } else {
                if (currentHandler != null) {
                    currentHandler.exceptionCaught(ctx, cause);
                }
            }
        }
        ctx.close();
        } finally {
            lock.unlock();
        }
    }

    /**
     * FotaConnector sets this to true before each install.
     */
    public void setConnectFlag(boolean flag) {
        this.flag = flag;
    }

    public void setReqCode(byte reqCode) {
        this.reqCode = reqCode;
    }

}
