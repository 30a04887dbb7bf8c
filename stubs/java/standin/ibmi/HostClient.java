package standin.ibmi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Part of the IBM i stand-in (not IBM code): the client end of the stand-in
 * host's protocol, Java object streams over port 8475, or 9475 with TLS. The
 * secure port uses the JDK's default SSL socket factory, so it only connects
 * when the JVM trusts the host's certificate.
 */
public class HostClient {

    public static final int PLAIN_PORT = 8475;
    public static final int SECURE_PORT = 9475;

    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;

    public HostClient(String host, boolean secure) throws IOException {
        socket = secure ? SSLSocketFactory.getDefault().createSocket(host, SECURE_PORT)
                : new Socket(host, PLAIN_PORT);
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }

    /** Sends one request and returns the host's reply, which may be an exception. */
    public synchronized Object call(Object... request) throws IOException {
        out.writeObject(request);
        out.flush();
        out.reset();
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
