/*
 * Rebuilds a SignInCredential from a parcel in the SafeParcelable layout. The object header gives
 * the end position, and each field header up to that point is sent by its id to the matching local
 * variable. Unknown ids are skipped, and the seven collected values are then passed to the
 * constructor.
 */
package app.signin.parcel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.identity.SignInCredential;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInCredentialCreator implements Parcelable.Creator<SignInCredential> {
   public SignInCredentialCreator() {
   }

   @Override
   public final SignInCredential createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      String firstValue = null;
      String secondValue = null;
      String thirdValue = null;
      String fourthValue = null;
      Uri uri = null;
      String sixthValue = null;
      String seventhValue = null;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         // Ids 1 to 4, 6 and 7 are strings, and id 5 is a Uri read with Uri.CREATOR. The
         // constructor takes them in id order. A repeated id overwrites the earlier value, and an
         // absent one stays null.
         switch(SafeParcelReader.getFieldId(header)) {
            case 1:
               firstValue = SafeParcelReader.createString(parcel, header);
               break;
            case 2:
               secondValue = SafeParcelReader.createString(parcel, header);
               break;
            case 3:
               thirdValue = SafeParcelReader.createString(parcel, header);
               break;
            case 4:
               fourthValue = SafeParcelReader.createString(parcel, header);
               break;
            case 5:
               uri = (Uri)SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
               break;
            case 6:
               sixthValue = SafeParcelReader.createString(parcel, header);
               break;
            case 7:
               seventhValue = SafeParcelReader.createString(parcel, header);
               break;
            default:
               SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      SafeParcelReader.ensureAtEnd(parcel, end);
      return new SignInCredential(firstValue, secondValue, thirdValue, fourthValue, uri, sixthValue, seventhValue);
   }

   @Override
   public final SignInCredential[] newArray(int size) {
      return new SignInCredential[size];
   }
}
