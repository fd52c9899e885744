/*
 * Runs a local Unix-domain server at files/protect_path that asks CoreService to protect sockets
 * handed to it. Each client sends one byte with a file descriptor attached. A pool of four workers
 * extracts the raw fd number, calls service.protect, closes the descriptor and answers one byte: 0
 * for success and 1 for failure. The accept loop runs on this thread until shutdown clears running
 * and closes the server socket, which makes accept throw and the loop exit. Accept errors while
 * still running trigger a rebind. A bind failure stops the thread and reports through the
 * callback.
 */
package com.elrelix.security.core.socket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import cloud.freevpn.core.JniHelper;

import com.elrelix.security.core.CoreService;
import com.elrelix.security.core.callback.ResultCallback;
import com.elrelix.security.util.Logger;
import com.elrelix.security.service.ServiceCodes;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProtectSocketThread extends Thread {
    private File socketFile = null;
    private ExecutorService pool = null;
    private ResultCallback callback = null;
    /**
     * The volatile fields are written by shutdown from a caller's thread and read by the accept
     * loop on this thread.
     */
    private volatile CoreService service = null;
    private volatile boolean running = true;
    private volatile LocalServerSocket serverSocket = null;

    public ProtectSocketThread(CoreService service, ResultCallback callback) {
        this.service = service;
        this.callback = callback;
        socketFile = new File(this.service.getFilesDir(), "protect_path");
        // Up to four clients are served at once. Further accepted connections wait in the pool's
        // queue.
        pool = Executors.newFixedThreadPool(4);
    }

    private void closeSocket() {
        if (serverSocket==null) return;
        try {
            serverSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The field is cleared even when close throws, so closeSocket can run repeatedly and
            // each bind starts from null.
            serverSocket = null;
        }
    }

    private void acceptLoop() {
        // If this bind fails, reportBindFailure has already cleared running, so the loop never
        // calls accept on a null serverSocket.
        bindServerSocket();

        while (running) {
            try {
                // This call blocks until a client connects or the server socket is closed. Closing
                // it in requestStop is what unblocks this call during shutdown.
                final LocalSocket client = serverSocket.accept();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            input = client.getInputStream();
                            output = client.getOutputStream();
                            // The byte's value is ignored. LocalSocket exposes the ancillary
                            // descriptors that arrive with a read, so this read must come before
                            // getAncillaryFileDescriptors.
                            input.read();
                            FileDescriptor[] fds = client.getAncillaryFileDescriptors();
                            // A message without a descriptor gets no reply; the client only sees
                            // the connection close.
                            if (fds != null && fds.length != 0) {
                                // hidden FileDescriptor#getInt$ returns the raw fd number
                                Method getIntMethod = FileDescriptor.class.getDeclaredMethod("getInt$");
                                int fd = (Integer) getIntMethod.invoke(fds[0]);

                                boolean success = service.protect(fd);
                                // Descriptors received as ancillary data are copies held by this
                                // process, so this one is passed to JniHelper.close after protect,
                                // whatever the result.
                                JniHelper.close(fd);
                                if (success) {
                                    output.write(0);
                                } else {
                                    output.write(1);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("VPNThread","error when protect socket", e);
                            e.printStackTrace();
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        try {
                            // The client socket is closed last, after both streams, whether or not
                            // handling succeeded.
                            client.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                Logger.error("VPNThread","error when accept socket", ex);
                ex.printStackTrace();
                // After shutdown, the closed server socket makes accept throw. Because running is
                // false then, the loop exits instead of rebinding.
                if (running) {
                    rebind();
                } else {
                    break;
                }
            }
        }
    }

    private void requestStop() {
        running = false;
        closeSocket();
    }

    private void bindServerSocket() {
        // Binding a filesystem socket fails if the path already exists, so any file left by an
        // earlier bind is removed first.
        socketFile.delete();
        try {
            LocalSocket socket = new LocalSocket();
            socket.bind(new LocalSocketAddress(socketFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            // Binding a plain LocalSocket and wrapping its descriptor lets the server listen on a
            // FILESYSTEM path, whereas LocalServerSocket(String) uses the abstract namespace.
            serverSocket = new LocalServerSocket(socket.getFileDescriptor());
        } catch (Exception e) {
            Logger.error("VPNThread","unable to bind", e);
            e.printStackTrace();
            reportBindFailure();
        }
    }

    private void reportBindFailure() {
        // A bind failure stops the thread and reports codeError, where the traffic thread reports
        // codeStatSocketBindFailed.
        requestStop();
        if (callback!=null) {
            callback.onResult(ServiceCodes.codeError, null);
        }
    }

    private void rebind() {
        closeSocket();
        // If this bind fails, running is cleared, so a broken socket cannot make the loop spin on
        // repeated accept errors.
        bindServerSocket();
    }

    public void shutdown() {
        requestStop();
        // The pool accepts no new tasks but lets requests already queued finish.
        pool.shutdown();
    }

    @Override
    public void run() {
        acceptLoop();
    }
}
