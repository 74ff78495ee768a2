/*
 * Rebuilds a zzt from a Parcel by reading field headers until the parcel position reaches the
 * bound returned by x6.a_2.F. It keeps the Credential from field 1, where a repeated field 1
 * overwrites the earlier one, and passes null to zzt when no field 1 appears; newArray returns
 * nulls.
 */
package app.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.internal.auth_api.zzt;

public final class CredentialResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = x6.a_2.F(parcel);
        Credential credential = null;
        while (parcel.dataPosition() < end) {
            int header = x6.a_2.y(parcel);
            // field 1 holds the credential; any other field is skipped
            if (x6.a_2.u(header) != 1) {
                x6.a_2.E(parcel, header);
            }
            else {
                credential = (Credential) x6.a_2.n(parcel, header, Credential.CREATOR);
            }
        }

        x6.a_2.t(parcel, end);
        return new zzt(credential);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzt[size];
    }
}
