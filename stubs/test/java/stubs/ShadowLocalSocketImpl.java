/*
 * The FileDescriptor put into each impl's fd field is a fresh Java object that only keys its
 * channel in the map; it holds no OS descriptor, unlike Android's.
 */
package stubs;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric shadow standing in for the device's UNIX-domain local sockets (Robolectric creates
 * none): android.net.LocalSocketImpl backed by Java's UNIX-domain channels, keyed by the impl's
 * fd object. No descriptor passing.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final Map<FileDescriptor, Closeable> channels = new ConcurrentHashMap<>();

    @RealObject
    private Object realImpl;

    private static FileDescriptor fdOf(Object impl) {
        return ReflectionHelpers.getField(impl, "fd");
    }

    private static FileDescriptor newFd(Object impl) {
        FileDescriptor fd = new FileDescriptor();
        ReflectionHelpers.setField(impl, "fd", fd);
        return fd;
    }

    private SocketChannel client() throws IOException {
        Closeable channel = fdOf(realImpl) == null ? null : channels.get(fdOf(realImpl));
        if (!(channel instanceof SocketChannel)) {
            throw new IOException("socket not connected");
        }
        return (SocketChannel) channel;
    }

    @Implementation
    public void bind(LocalSocketAddress endpoint) throws IOException {
        FileDescriptor fd = fdOf(realImpl) == null ? newFd(realImpl) : fdOf(realImpl);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        // The name is always bound as a filesystem path, whatever the address namespace, unlike
        // Android, where the default namespace is abstract and leaves no file.
        server.bind(UnixDomainSocketAddress.of(endpoint.getName()));
        channels.put(fd, server);
    }

    /**
     * The backlog is ignored, because Java's bind already starts listening.
     */
    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        Closeable server = fdOf(realImpl) == null ? null : channels.get(fdOf(realImpl));
        if (!(server instanceof ServerSocketChannel)) {
            throw new IOException("socket not bound");
        }
        SocketChannel client = ((ServerSocketChannel) server).accept();
        channels.put(newFd(accepted), client);
    }

    @Implementation
    public void close() throws IOException {
        FileDescriptor fd = fdOf(realImpl);
        Closeable channel = fd == null ? null : channels.remove(fd);
        if (channel != null) {
            channel.close();
        }
    }

    /** A dropped LocalSocket sharing a server's fd must not close the server's channel. */
    @Implementation
    protected void finalize() {
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel channel = client();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel channel = client();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }
}
