/*
 * Stand-in for the Shizuku server, an app on the device that no registry serves. It is an
 * IShizukuService binder (the served dev.rikka.shizuku:aidl interface) and hands itself to the app
 * as the server app does, through the app's declared rikka.shizuku.ShizukuProvider (send-binder
 * call). It answers the attach handshake, version and uid, and the permission check and request,
 * granted or denied as its creator says. newProcess runs the commands the app sends for real:
 * "settings put secure|system|global KEY VALUE" writes the device's settings and
 * "am force-stop PACKAGE" records the stopped package; any other command fails. stop() ends the
 * server as a dying process would, telling those linked to its death. Members nothing calls throw.
 */
package standin;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.ShizukuApiConstants;
import rikka.shizuku.ShizukuProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ShizukuServer extends IShizukuService.Stub {

    private static final String EXTRA_BINDER = "moe.shizuku.privileged.api.intent.extra.BINDER";

    private final Context context;
    private final boolean granted;
    private final List<IShizukuApplication> applications = new CopyOnWriteArrayList<>();
    private final List<DeathRecipient> deathRecipients = new CopyOnWriteArrayList<>();
    private volatile boolean alive = true;

    /** The packages that "am force-stop" stopped, in order. */
    public final List<String> forceStopped = new CopyOnWriteArrayList<>();
    /** How often the app asked for the permission. */
    public volatile int permissionRequests;

    private ShizukuServer(Context context, boolean granted) {
        this.context = context;
        this.granted = granted;
    }

    /** Starts the server and sends its binder to the app of context, as the server app does. */
    public static ShizukuServer start(Context context, boolean granted) {
        ShizukuServer server = new ShizukuServer(context, granted);
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_BINDER, new BinderContainer(server));
        context.getContentResolver().call(Uri.parse("content://" + context.getPackageName() + ".shizuku"),
                ShizukuProvider.METHOD_SEND_BINDER, null, extras);
        return server;
    }

    /** Ends the server: the binder dies and those linked to its death are told. */
    public void stop() {
        alive = false;
        for (DeathRecipient recipient : deathRecipients) recipient.binderDied();
        deathRecipients.clear();
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deathRecipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return deathRecipients.remove(recipient);
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    /** Started through adb, the server runs as the shell user. */
    @Override
    public int getUid() {
        return Process.SHELL_UID;
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws android.os.RemoteException {
        applications.add(application);
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, getUid());
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, getVersion());
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        application.bindApplication(reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    /** The user answers the request as the creator said. */
    @Override
    public void requestPermission(int requestCode) throws android.os.RemoteException {
        permissionRequests++;
        Bundle result = new Bundle();
        result.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted);
        for (IShizukuApplication application : applications) application.dispatchRequestPermissionResult(requestCode, result);
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        if (!granted) throw new SecurityException("Permission Denial: not granted to use Shizuku");
        return new RemoteProcess(run(cmd));
    }

    /** Runs the command and gives its exit code. */
    private int run(String[] cmd) {
        ContentResolver resolver = context.getContentResolver();
        if (cmd.length == 5 && cmd[0].equals("settings") && cmd[1].equals("put")) {
            switch (cmd[2]) {
                case "secure": return Settings.Secure.putString(resolver, cmd[3], cmd[4]) ? 0 : 1;
                case "system": return Settings.System.putString(resolver, cmd[3], cmd[4]) ? 0 : 1;
                case "global": return Settings.Global.putString(resolver, cmd[3], cmd[4]) ? 0 : 1;
                default: return 1;
            }
        }
        if (cmd.length == 3 && cmd[0].equals("am") && cmd[1].equals("force-stop")) {
            forceStopped.add(cmd[2]);
            return 0;
        }
        return 1;
    }

    /** A process that has already run to its exit code. */
    private static final class RemoteProcess extends IRemoteProcess.Stub {
        private final int exitCode;

        RemoteProcess(int exitCode) {
            this.exitCode = exitCode;
        }

        @Override
        public int waitFor() {
            return exitCode;
        }

        @Override
        public int exitValue() {
            return exitCode;
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean alive() {
            return false;
        }

        @Override
        public ParcelFileDescriptor getOutputStream() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ParcelFileDescriptor getInputStream() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ParcelFileDescriptor getErrorStream() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForTimeout(long timeout, String unit) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSELinuxContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(android.content.Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
