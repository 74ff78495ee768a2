/*
 * Rebuilds a SignInPassword from a SafeParcelable-layout parcel. It reads field headers until the
 * end position given by the object header, and keeps two string fields. Unknown ids are skipped,
 * absent fields stay null, and the parcel must end exactly at that position.
 */
package app.signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.identity.SignInPassword;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInPasswordCreator implements Parcelable.Creator<SignInPassword> {
   public SignInPasswordCreator() {
   }

   @Override
   public final SignInPassword createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      String firstValue = null;
      String secondValue = null;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         // Ids 1 and 2 become the first and second constructor arguments, and every other id is
         // skipped.
         int fieldId = SafeParcelReader.getFieldId(header);
         if (fieldId != 1) {
            if (fieldId != 2) {
               SafeParcelReader.skipUnknownField(parcel, header);
            } else {
               secondValue = SafeParcelReader.createString(parcel, header);
            }
         } else {
            firstValue = SafeParcelReader.createString(parcel, header);
         }
      }

      SafeParcelReader.ensureAtEnd(parcel, end);
      return new SignInPassword(firstValue, secondValue);
   }

   @Override
   public final SignInPassword[] newArray(int size) {
      return new SignInPassword[size];
   }
}
