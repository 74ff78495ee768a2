package app.signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.identity.SignInPassword;

import app.parcel.ParcelReader;

/**
 * Reads a SignInPassword field by field. Fields 1 and 2 are strings and any other id is skipped. A
 * missing field stays null.
 */
public final class SignInPasswordCreator implements Parcelable.Creator<SignInPassword> {
   public SignInPasswordCreator() {
   }

   @Override
   public final SignInPassword createFromParcel(Parcel parcel) {
      int end = ParcelReader.readObjectEnd(parcel);
      String firstValue = null;
      String secondValue = null;

      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         int fieldId = ParcelReader.getFieldId(header);
         if (fieldId != 1) {
            if (fieldId != 2) {
               ParcelReader.skipField(parcel, header);
            } else {
               secondValue = ParcelReader.readString(parcel, header);
            }
         } else {
            firstValue = ParcelReader.readString(parcel, header);
         }
      }

      ParcelReader.ensureAtEnd(parcel, end);
      // The argument order matches the field ids, 1 then 2.
      return new SignInPassword(firstValue, secondValue);
   }

   @Override
   public final SignInPassword[] newArray(int size) {
      return new SignInPassword[size];
   }
}
