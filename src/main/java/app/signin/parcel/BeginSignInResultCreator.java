/*
 * Rebuilds a BeginSignInResult from a parcel in the SafeParcelable layout. The object header gives
 * the end position, and field headers are read and sorted by id until that position is reached.
 * Field 1 is read as a PendingIntent and every other id is skipped. If field 1 is missing, null is
 * passed on, and if it repeats, the last value wins.
 */
package app.signin.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.identity.BeginSignInResult;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BeginSignInResultCreator implements Parcelable.Creator<BeginSignInResult> {
   public BeginSignInResultCreator() {
   }

   @Override
   public final BeginSignInResult createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      PendingIntent pendingIntent = null;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         if (SafeParcelReader.getFieldId(header) != 1) {
            SafeParcelReader.skipUnknownField(parcel, header);
         } else {
            pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
         }
      }

      // Checks that reading stopped exactly at the end the header gave.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new BeginSignInResult(pendingIntent);
   }

   @Override
   public final BeginSignInResult[] newArray(int size) {
      return new BeginSignInResult[size];
   }
}
