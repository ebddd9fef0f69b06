/*
 * Stand-in for the phone's local sockets: Robolectric has no native socket layer, so this shadow of
 * the hidden LocalSocketImpl binds the same abstract name through junixsocket.
 */
package android.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.AFUNIXSocketCredentials;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private AFUNIXServerSocket server;
    private AFUNIXSocket socket;

    /**
     * The socket type is ignored and nothing is created here, unlike Android's LocalSocketImpl,
     * which makes a socket of that type.
     */
    @Implementation
    protected void create(int sockType) {}

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        server = AFUNIXServerSocket.newInstance();
        server.bind(AFUNIXSocketAddress.inAbstractNamespace(address.getName()));
    }

    /**
     * The backlog is ignored here, unlike Android, which listens with it.
     */
    @Implementation
    protected void listen(int backlog) {}

    @Implementation
    protected void accept(LocalSocketImpl accepted) throws IOException {
        ShadowLocalSocketImpl shadow = Shadow.extract(accepted);
        shadow.socket = server.accept();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        if (optID == SocketOptions.SO_TIMEOUT) socket.setSoTimeout((Integer) value);
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        AFUNIXSocketCredentials peer = socket.getPeerCredentials();
        return new Credentials((int) peer.getPid(), (int) peer.getUid(), (int) peer.getGid());
    }

    @Implementation
    protected void close() throws IOException {
        if (server != null) server.close();
        if (socket != null) socket.close();
    }
}
