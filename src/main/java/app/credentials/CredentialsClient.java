/*
 * Client connection to the credentials service. The constructor hands settings and callbacks to
 * the superclass and stores options built from the given ones, or from m6.a_2.a_3.e when null,
 * with a fresh TokenGenerator token passed to the builder. The overrides supply the interface
 * descriptor and start action, and q turns the connected IBinder into the local CredentialsService
 * when it lives in this process, otherwise into a CredentialsServiceProxy.
 */
package app.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class CredentialsClient extends com.google.android.gms.common.internal.c_2 {
    private final m6.a_2.a_3 options;

    public CredentialsClient(Context context, Looper looper, w6.c_2 settings,
                             m6.a_2.a_3 options, t6.f_2.a_2 connected,
                             t6.f_2.b_2 failed) {
        super(context, looper, 68, settings, connected, failed);
        m6.a_2.a_3.a_4 builder =
                new m6.a_2.a_3.a_4(options == null ? m6.a_2.a_3.e : options);
        this.options = builder.a(TokenGenerator.generateToken()).b();
    }

    @Override
    protected final String C() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String D() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int m() {
        return 12800000;
    }

    @Override
    protected final IInterface q(IBinder b) {
        if (b == null) {
            return null;
        }
        // Uses the same descriptor string that C() returns, so a stub registered in this process
        // under it is found.
        IInterface local = b.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        return local instanceof CredentialsService
                ? (CredentialsService) local
                : new CredentialsServiceProxy(b);
    }

    @Override
    protected final Bundle y() {
        return options.a();
    }
}
