/*
 * Reads a discovered NFC tag into an NfcServiceData object in two passes: readTag builds the
 * object from the tag's RFID and a text summary of its NDEF records, and readAdditionalData then
 * fills it with technical details. readTag takes NDEF messages from the intent's parcelables, or
 * reads them through NdefUtils for Mifare Classic or Ultralight tags. When no message can be read,
 * a one-record placeholder stands in, and the summary can then fall back to IntentReader.
 * readAdditionalData runs one section per technology the tag reports, writing grouped entries with
 * put(group, key, value); sections that talk to the tag open and close their own connection. A
 * later section can overwrite an earlier entry, such as TagInfo/TagType or the shared
 * "MifareClassic" size keys.
 */
package app.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;
import android.util.Log;

import util.BitUtil;
import util.HexUtil;
import util.MifareClassicConnection;
import util.MifareClassicReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nfc.NfcServiceData;
import errors.AuthenticationException;
import errors.ReadException;
import ndef.NdefUtils;
import record.ParsedRecord;
import record.UriRecord;

public abstract class TagReader {
	/**
	 * Log tag for the Log calls in readTag and in parts of readAdditionalData; other calls in
	 * readAdditionalData pass their own tag strings.
	 */
	public static final String LOG_TAG = "n4.d";

	/**
	 * Looks only at the first message, parses it with NdefUtils.parseMessage and joins each
	 * record's content with ", ". For example, records "a" and "b" give "a, b". Null input, an
	 * empty array or a null first element gives "".
	 */
	private static String joinRecordContents(NdefMessage[] messages) {

		String content = "";

		if (messages == null || messages.length == 0 || messages[0] == null)
			return content;

		NdefMessage message = messages[0];
		List<ParsedRecord> records = NdefUtils.parseMessage(message);

		for (int j = 0, m = records.size(); j < m; j++) {
			ParsedRecord r = records.get(j);

			// The separator depends on the text built so far, not on the record index, so contents
			// "" then "x" give "x" with no leading comma.
			if (content.length() > 0)
				content = content + ", ";

			content = content + r.getContent();

		}

		return content;

	}

	/**
	 * Builds one message holding a single TNF_UNKNOWN record with empty type, id and payload.
	 * Returning it keeps messages non-null with length 1, so readTag can still try the intent
	 * fallback when the joined content is empty.
	 */
	private static NdefMessage[] unknownTagMessages() {

		NdefMessage[] messages = new NdefMessage[1];
		NdefRecord empty = new NdefRecord(NdefRecord.TNF_UNKNOWN,
				new byte[0], new byte[0], new byte[0]);
		NdefRecord[] records = { empty };

		messages[0] = new NdefMessage(records);

		return messages;

	}

	/**
	 * With skipRead true, content stays null and only the RFID is collected. The intent is
	 * dereferenced unconditionally for EXTRA_ID, so it must not be null whatever skipRead is.
	 */
	public static NfcServiceData readTag(String action, Tag tag,
			Parcelable[] rawMessages, Intent intent, boolean skipRead) {
		String content = null;
		String rfid = "";

		if (!skipRead) {
			NdefMessage[] messages = null;

			// Parcelables delivered with the intent take priority over reading the tag; each
			// element is cast to NdefMessage, and the cast throws if an element is any other type.
			if (rawMessages != null) {
				Log.i(LOG_TAG, "detected raw messages");
				messages = new NdefMessage[rawMessages.length];
				for (int i = 0; i < rawMessages.length; i++) {
					messages[i] = (NdefMessage) rawMessages[i];
				}

			} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					&& MifareClassic.get(tag) != null) {
				Log.i(LOG_TAG, "detected mifare classic");

				// Only a tag that also reports the Ndef technology is read through NdefUtils; a
				// Mifare Classic tag without it gets the placeholder message directly.
				if (TagTechs.contains(tag, Ndef.class.getName())) {
					try {

						NdefMessage message = NdefUtils.readMessage(tag);
						messages = new NdefMessage[] { message };

					} catch (IOException e) {
						messages = unknownTagMessages();
						Log.e(LOG_TAG, e.getMessage(), e);
					} catch (FormatException e) {
						messages = unknownTagMessages();
						Log.e(LOG_TAG, e.getMessage(), e);
					} catch (OutOfMemoryError e) {
						messages = unknownTagMessages();
						Log.e(LOG_TAG, e.getMessage(), e);
					}

				} else
					messages = unknownTagMessages();

			} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					&& MifareUltralight.get(tag) != null) {
				// Same handling as the Mifare Classic branch; because that branch is tested first,
				// a tag reporting both technologies is handled there.
				Log.i(LOG_TAG, "detected mifare ultralight");

				if (TagTechs.contains(tag, Ndef.class.getName())) {
					try {

						NdefMessage message = NdefUtils.readMessage(tag);
						messages = new NdefMessage[] { message };

					} catch (IOException e) {
						messages = unknownTagMessages();
						Log.e(LOG_TAG, e.getMessage(), e);
					} catch (FormatException e) {
						messages = unknownTagMessages();
						Log.e(LOG_TAG, e.getMessage(), e);
					} catch (OutOfMemoryError e) {
						messages = unknownTagMessages();
						Log.e(LOG_TAG, e.getMessage(), e);
					}

				} else
					messages = unknownTagMessages();

			} else {
				// Covers every other action or tag, including an NDEF-discovered action that
				// arrived without raw messages.
				Log.i(LOG_TAG, "Unknown tag type");
				messages = unknownTagMessages();
			}

			// If a non-empty message array yields no text, the content is taken from the intent.
			// An empty raw-message array skips that fallback and leaves content as "".
			content = joinRecordContents(messages);

			if (messages.length > 0 && content.equals(""))
				content = IntentReader.readContent(intent);

		}

		// An intent without EXTRA_ID leaves rfid as "", not null.
		byte[] rfidBytes = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

		if (rfidBytes != null)
			rfid = NdefUtils.formatRfid(rfidBytes);

		NfcServiceData nfcServiceData = new NfcServiceData(rfid, content);

		return nfcServiceData;

	}

	/**
	 * Returns null when tag is null, and also when the Mifare Classic or NfcV section hits an
	 * IOException, though entries already put on nfcServiceData stay there. nfcServiceData must be
	 * non-null, because the tech list is stored on it first. Sections run in a fixed order: RF
	 * tech, tag type, NfcA, Ndef, Mifare Classic, NfcV, Ultralight, then an NfcA memory read.
	 */
	public static NfcServiceData readAdditionalData(
			NfcServiceData nfcServiceData, Tag tag) {

		MifareUltralight ultraLight;
		MifareClassic mfc;
		NfcA nfcA;
		Ndef ndef = null;
		NdefMessage msg = null;
		final String intentTag = "BaseReadRFIDActivity_Read_Additional_Data";

		if (tag == null)
			return null;

		Log.i(intentTag, "begin");

		// The tech list is stored first and read back from the data object for logging.
		nfcServiceData.setTechList(tag.getTechList());

		String[] techList = nfcServiceData.getTechList();

		for (String tech : techList) {
			Log.i(intentTag, "tech " + tech);
		}

		String rfTech = "Unknown";

		// The first matching technology wins, in the order A, B, F, V; a tag matching none is
		// recorded as "Unknown".
		if (TagTechs.contains(tag, NfcA.class.getName())) {
			rfTech = "Type A (ISO/IEC 14443 Type A)";
		} else if (TagTechs.contains(tag, NfcB.class.getName())) {
			rfTech = "Type B (ISO/IEC 14443 Type B)";
		} else if (TagTechs.contains(tag, NfcF.class.getName())) {
			rfTech = "Type F (ISO/IEC 14443 Type F)";
		} else if (TagTechs.contains(tag, NfcV.class.getName())) {
			rfTech = "Type V (ISO/IEC 15693 / Vicinity)";
		}

		nfcServiceData.put("TagInfo", "RFTech", rfTech);

		String tagType = "Unknown";

		// The type label is built from a base name plus a size suffix. For example, TYPE_CLASSIC
		// with SIZE_1K gives "Mifare Classic 1K"; an unlisted type with SIZE_4K gives "Mifare
		// Unknown 4K".
		if (TagTechs.contains(tag, MifareClassic.class.getName())) {
			mfc = MifareClassic.get(tag);

			tagType = "Mifare Unknown";

			if (mfc.getType() == MifareClassic.TYPE_CLASSIC) {
				tagType = "Mifare Classic";
			} else if (mfc.getType() == MifareClassic.TYPE_PLUS) {
				tagType = "Mifare Plus";

			} else if (mfc.getType() == MifareClassic.TYPE_PRO) {
				tagType = "Mifare Pro";
			}

			if (mfc.getSize() == MifareClassic.SIZE_1K) {
				tagType = tagType + " 1K";
			} else if (mfc.getSize() == MifareClassic.SIZE_2K) {
				tagType = tagType + " 2K";
			} else if (mfc.getSize() == MifareClassic.SIZE_4K) {
				tagType = tagType + " 4K";
			} else if (mfc.getSize() == MifareClassic.SIZE_MINI) {
				tagType = tagType + " MINI";
			}

		} else if (TagTechs.contains(tag, MifareUltralight.class.getName())) {
			ultraLight = MifareUltralight.get(tag);
			tagType = "Mifare Unknown";

			// An Ultralight tag whose Ndef type string is "org.nfcforum.ndef.type2" is labelled
			// "N-TAG" before its Ultralight type is checked. Without Ndef support, the Ultralight
			// type decides the label.
			if (Ndef.get(tag) != null
					&& Ndef.get(tag).getType()
							.equals("org.nfcforum.ndef.type2")) {
				tagType = "N-TAG";
			} else if (ultraLight.getType() == MifareUltralight.TYPE_ULTRALIGHT) {
				tagType = "Mifare Ultralight";
			} else if (ultraLight.getType() == MifareUltralight.TYPE_ULTRALIGHT_C) {
				tagType = "Mifare Ultralight C";
			}

		} else if (TagTechs.contains(tag, NfcV.class.getName())) { // NFCForum Type 5

			// Indexes 4 and 5 of the id are read, so this branch needs an id of at least six
			// bytes.
			byte[] id = tag.getId();
			// store the tag id
			nfcServiceData
					.setTagId(NdefUtils.formatTagId(id));

			byte b = id[5];
			BitSet bitSet = BitUtil.toBitSet(id[4]);

			// id[5] values 0x01, 0x02 and 0x03 each choose between two labels by bit 1 + 3 of the
			// BitSet built from id[4]; any other id[5] leaves "Unknown".
			if (b == (byte) 0x01 && !bitSet.get(1 + 3)) {
				tagType = "SL2 ICS2001 (ICODE SLI)";
			} else if (b == (byte) 0x01 && bitSet.get(1 + 3)) {
				tagType = "SL2 S2002/SL2 S2102 (ICODE SLIX)";
			} else if (b == (byte) 0x02 && !bitSet.get(1 + 3)) {
				tagType = "SL2 ICS5301/SL2 ICS5401 (ICODE SLI-S)";
			} else if (b == (byte) 0x02 && bitSet.get(1 + 3)) {
				tagType = "SL2 S5302/SL2 S5402 (ICODE SLIX-S)";
			} else if (b == (byte) 0x03 && !bitSet.get(1 + 3)) {
				tagType = "SL2 ICS5001/SL2 ICS5101 (ICODE SLI-L)";
			} else if (b == (byte) 0x03 && bitSet.get(1 + 3)) {
				tagType = "SL2 S5002/SL2 S5102 (ICODE SLIX-L)";

			}

		}

		// Stored now because tagType is reused and overwritten by the Ndef section below.
		nfcServiceData.put("TagInfo", "TagType", tagType);

		if (TagTechs.contains(tag, NfcA.class.getName())) {
			Log.i(intentTag, "read nfcA");
			nfcA = NfcA.get(tag);

			// The ATQA bytes go into a little-endian buffer, so byte 0 becomes the low byte of the
			// short. For example, {0x44, 0x00} gives 0x0044, stored as "44" with no zero padding.
			byte[] nfcA_data = nfcA.getAtqa();
			String nfcA_atqa = "";
			char[] charArrAtqa = new char[4];

			Arrays.fill(charArrAtqa, '0');

			DecimalFormat decimalFormat = new DecimalFormat(
					String.valueOf(charArrAtqa));

			if (nfcA_data != null && nfcA_data.length > 0) {

				ByteBuffer buffer;
				buffer = ByteBuffer.allocate(2);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < 2; i++) {
					byte nfcByte = nfcA_data[i];
					buffer.put(nfcByte);
				}

				Short atqa = buffer.getShort(0);

				nfcA_atqa = Integer.toHexString(Short.valueOf(atqa));

				nfcServiceData.put("NfcA", "Atqa", nfcA_atqa);

			}

			// The SAK's hex digits are padded to two places. For example, SAK 0x08 gives "8",
			// then "08".
			String nfcA_sak = Integer.toHexString(Short.valueOf(nfcA.getSak()));

			nfcServiceData.put("NfcA", "Sak",
					(nfcA_sak.length() < 2 ? "0" : "") + nfcA_sak);

		}

		// tagType is reset here, so this value goes only to the Ndef group and does not change
		// TagInfo/TagType.
		if (TagTechs.contains(tag, Ndef.class.getName())) {
			Log.i(intentTag, "read Ndef");

			ndef = Ndef.get(tag);
			tagType = "Unknown Tag";

			// NFC Forum type strings are compared ignoring case; an unlisted type keeps "Unknown
			// Tag".
			if (ndef.getType().equalsIgnoreCase(Ndef.NFC_FORUM_TYPE_1)) {
				tagType = "NFC Forum Type 1 Tag";
			} else if (ndef.getType().equalsIgnoreCase(Ndef.NFC_FORUM_TYPE_2)) {
				tagType = "NFC Forum Type 2 Tag";
			} else if (ndef.getType().equalsIgnoreCase(Ndef.NFC_FORUM_TYPE_3)) {
				tagType = "NFC Forum Type 3 Tag";
			} else if (ndef.getType().equalsIgnoreCase(Ndef.NFC_FORUM_TYPE_4)) {
				tagType = "NFC Forum Type 4 Tag";
			} else if (ndef.getType().equalsIgnoreCase(Ndef.MIFARE_CLASSIC)) {
				tagType = "Mifare Classic as NDEF Tag";
			}

			String ndefSize = String.valueOf(ndef.getMaxSize());
			String ndefIsWritable = (ndef.isWritable() ? "yes" : "no");
			String ndefCanBeProtected = (ndef.canMakeReadOnly() ? "yes" : "no");

			nfcServiceData
					.put("Ndef", "TagType", tagType);

			nfcServiceData.put("Ndef", "MaxSize", ndefSize);

			nfcServiceData
					.put("Ndef", "IsWritable", ndefIsWritable);

			nfcServiceData.put("Ndef", "CanBeProtected", ndefCanBeProtected);

			// The message cached at discovery is used when present. Otherwise the tag is read over
			// a fresh connection that is closed again. Any I/O or format error leaves msg null,
			// and then no NdefMessage entries are written.
			msg = ndef.getCachedNdefMessage();

			if (msg == null) {
				try {
					if (ndef.isConnected())
						ndef.close();
					ndef.connect();
					msg = ndef.getNdefMessage();

					ndef.close();

				} catch (IOException e1) {

					try {
						ndef.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					msg = null;
					e1.printStackTrace();
				} catch (FormatException e2) {
					try {
						ndef.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
					msg = null;
					e2.printStackTrace();
				}

			}

			if (msg != null) {

				// Each record becomes one JSON string under NdefMessage/record_<index>, with
				// indexes counting from 0 in record order.
				NdefRecord[] records = msg.getRecords();
				int index = 0;

				JSONObject recordObject;

				for (NdefRecord n : records) {

					String wellKnown = "";
					String type = "";
					String lang = "";
					String enc = "";
					String text = "";

					// A well-known record with type T is labelled Text and one with type Sp is
					// labelled Smart Poster. Any other absolute-URI or well-known record is
					// labelled URI, and all remaining TNFs keep an empty label.
					if (Arrays.equals(n.getType(), NdefRecord.RTD_TEXT)
							&& n.getTnf() == NdefRecord.TNF_WELL_KNOWN)
						wellKnown = "urn:nfc:wkt:T (Text)";
					else if (Arrays.equals(n.getType(),
							NdefRecord.RTD_SMART_POSTER)
							&& n.getTnf() == NdefRecord.TNF_WELL_KNOWN)
						wellKnown = "urn:nfc:wkt:Sp (Smart Poster)";
					else if (n.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
							|| n.getTnf() == NdefRecord.TNF_WELL_KNOWN)
						wellKnown = "urn:nfc:wkt:U (URI)";

					// Only records with a payload are parsed; the first parsed record's content
					// becomes the text, and an empty parse result leaves text as "".
					if (n.getPayload() != null && n.getPayload().length > 0) {

						List<ParsedRecord> records2 = NdefUtils
								.parseRecords(new NdefRecord[] {
										n });

						if (records2.size() > 0)
							text = records2.get(0).getContent();

						// && binds tighter than ||, so this covers Text-type records plus every
						// record whose TNF is neither absolute-URI nor well-known. The else branch
						// gets the remaining well-known and absolute-URI records and treats their
						// first payload byte as a URI identifier code.
						if (Arrays.equals(n.getType(), NdefRecord.RTD_TEXT)
								|| n.getTnf() != NdefRecord.TNF_ABSOLUTE_URI
								&& n.getTnf() != NdefRecord.TNF_WELL_KNOWN) {

							if (Arrays.equals(n.getType(), NdefRecord.RTD_TEXT)
									&& n.getTnf() == NdefRecord.TNF_WELL_KNOWN) {

								// Get the Text Encoding

								byte[] payload = n.getPayload();

								// In the status byte, octal 0200 (0x80) selects the encoding and
								// octal 0077 (0x3F) masks the language-code length. For example,
								// 0x02 followed by "en" gives UTF-8 and lang "en".
								enc = ((payload[0] & 0200) == 0) ? "UTF-8"
										: "UTF-16";

								// Get the Language Code
								int languageCodeLength = payload[0] & 0077;

								try {
									lang = new String(payload, 1, languageCodeLength,
											"US-ASCII");
								} catch (UnsupportedEncodingException e) {
									// language code stays empty
								}

							}

						} else {

							byte[] payload = n.getPayload();

							// URI identifier code
							byte statusByte = payload[0];
							// The identifier byte is shown as two-digit hex, e.g. 0x04 prints as
							// "4" and becomes "0x04". A byte with no PREFIX_MAP entry shows as
							// ("null") and leaves text unchanged.
							String hex = Integer.toHexString(statusByte);

							if (hex.length() == 1)

								hex = "0" + hex;

							hex = "0x" + hex;

							type = hex + " (\""
									+ UriRecord.PREFIX_MAP.get(statusByte) + "\")";
							String prefix = UriRecord.PREFIX_MAP.get(statusByte);

							if (prefix != null)
								text = text.replace(prefix, "");

						}

					}

					// Keys with empty values are omitted, except well-known and content, which are
					// always written; a JSONException stores an empty object for that record
					// instead.
					try {
						recordObject = new JSONObject();

						recordObject.put("well-known", wellKnown);

						if (!type.equals(""))
							recordObject.put("id", type);

						if (!lang.equals(""))
							recordObject.put("lang", lang);

						if (!enc.equals(""))
							recordObject.put("enc", enc);

						recordObject.put("content", text);
					} catch (JSONException e1) {
						recordObject = new JSONObject();
						e1.printStackTrace();

					}

					nfcServiceData.put("NdefMessage",
							"record_" + index, recordObject
									.toString());

					index++;

				}

			}

		}

		// The section checks again for the technology because the NDEF section in between may
		// already have run. Sector access goes through a MifareClassicReader built on the
		// MifareClassicConnection wrapper, while authentication uses mfc directly. An IOException
		// anywhere in the try makes the method return null after both objects are closed.
		if (TagTechs.contains(tag, MifareClassic.class.getName())) {
			Log.i(intentTag, "read MifareClassic");

			NfcServiceData nfcDataPrivate = nfcServiceData;
			mfc = MifareClassic.get(tag);
			MifareClassicConnection mfcWrapper = new MifareClassicConnection(mfc.getTag());

			try {
				if (mfc.isConnected())
					mfc.close();
				mfcWrapper.connect();
				MifareClassicReader mfr = new MifareClassicReader(mfcWrapper);

				// Read all sectors and blocks...

				for (int i = 0, m = mfc.getSectorCount(); i < m; i++) {
					byte[] data;

					// Sectors can be locked with an access key, so try the
					// application directory, NFC Forum and default keys
					boolean authA = mfc.authenticateSectorWithKeyA(i,
							MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
					boolean authB = mfc.authenticateSectorWithKeyB(i,
							MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);

					boolean authANfc = mfc.authenticateSectorWithKeyA(i,
							MifareClassic.KEY_NFC_FORUM);
					boolean authBNfc = mfc.authenticateSectorWithKeyB(i,
							MifareClassic.KEY_NFC_FORUM);

					boolean authADefault = mfc.authenticateSectorWithKeyA(i,
							MifareClassic.KEY_DEFAULT);
					boolean authBDefault = mfc.authenticateSectorWithKeyB(i,
							MifareClassic.KEY_DEFAULT);

					// Each sector's key A and key B are recorded with the preference application
					// directory, then NFC Forum, then default; a sector where none succeeded gets
					// no key set.
					try {
						if (authA) {

							mfr.getSector(i).setKeyA(
									MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
						} else if (authANfc) {
							mfr.getSector(i).setKeyA(
									MifareClassic.KEY_NFC_FORUM);

						} else if (authADefault) {

							mfr.getSector(i).setKeyA(
									MifareClassic.KEY_DEFAULT);
						}

						if (authB) {
							mfr.getSector(i).setKeyB(
									MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);

						} else if (authBNfc) {
							mfr.getSector(i).setKeyB(
									MifareClassic.KEY_NFC_FORUM);

						} else if (authBDefault) {
							mfr.getSector(i).setKeyB(
									MifareClassic.KEY_DEFAULT);

						}

					} catch (AuthenticationException e) {
						e.printStackTrace();
					} catch (ReadException e) {
						e.printStackTrace();
					}

					// Blocks are read by their index within the sector. A failed read leaves data
					// as an empty array, which is stored as "readFailed" in all three data groups.
					int blockCount = mfc.getBlockCountInSector(i);
					int firstBlockIndex = mfc.sectorToBlock(i);

					for (int j = 0; j < blockCount; j++) {
						data = new byte[0];

						try {
							data = mfr.getSector(i).readBlock(j);

						} catch (AuthenticationException e) {
							e.printStackTrace();
						} catch (ReadException e) {
							e.printStackTrace();
						}

						boolean mifareAppDirVersionValid = false;

						// Only byte 9 of block 3 in sector 0 is examined. Bit 0x80 marks the
						// directory valid, 0x40 multi-app, and the low two bits the version, with
						// only 0 and 1 accepted. For example, 0xC1 gives Valid yes, Version 1,
						// MultiApp yes; 0x82 gives Valid no, Version invalid. With 0x80 clear, no
						// Mad entries are written.
						for (int k = 0; k < data.length; k++) {

							// MAD info byte in the trailer of the first sector
							if (i == 0 && j == 3 && k == 9) {

								boolean multiApp = (data[k] & 0x40) == 0x40;
								int mifareAppDirVersion = data[k] & 0x03;

								boolean mifareAppDirValid = (data[k] & 0x80) == 0x80;

								if (mifareAppDirValid) {

									if (mifareAppDirVersion >= 0x00
											&& mifareAppDirVersion <= 0x01) {
										mifareAppDirVersionValid = true;
									}

									if (!mifareAppDirVersionValid) {
										nfcDataPrivate
												.put("Mad", "Valid", "no");
										nfcDataPrivate
												.put("Mad", "Version", "invalid");
									} else {
										nfcDataPrivate
												.put("Mad", "Valid", "yes");
										nfcDataPrivate
												.put("Mad", "Version",
														String.valueOf(mifareAppDirVersion));
									}

									nfcDataPrivate
											.put("Mad", "MultiApp",
													multiApp ? "yes" : "no");

								}

							}

						}

						// Each sector has one entry per group, and every block read adds a line to
						// it, so a four-block sector ends with four lines in each of DataHex,
						// DataUsAscii and DataUtf8.
						if (nfcDataPrivate
								.get("DataHex", "sector_" + i) != null)
							nfcDataPrivate
									.put("DataHex", "sector_" + i,
											nfcDataPrivate
													.get("DataHex", "sector_" + i)
													+ "\n"
													+ (data.length > 0 ? HexUtil
															.toHex(data)
															: "readFailed"));

						else
							nfcDataPrivate
									.put("DataHex", "sector_" + i,
											(data.length > 0 ? HexUtil
													.toHex(data)
													: "readFailed"));

						if (nfcDataPrivate
								.get("DataUsAscii", "sector_" + i) != null)
							nfcDataPrivate
									.put("DataUsAscii", "sector_" + i,
											nfcDataPrivate
													.get("DataUsAscii", "sector_" + i)
													+ "\n"
													+ (data.length > 0 ? new String(
															data,
															"US-ASCII")
															: "readFailed"));

						else

							nfcDataPrivate
									.put("DataUsAscii", "sector_" + i,
											(data.length > 0 ? new String(
													data, "US-ASCII")
													: "readFailed"));

						if (nfcDataPrivate
								.get("DataUtf8", "sector_" + i) != null)
							nfcDataPrivate
									.put("DataUtf8", "sector_" + i,
											nfcDataPrivate
													.get("DataUtf8", "sector_" + i)
													+ "\n"
													+ (data.length > 0 ? new String(
															data,
															"UTF-8")
															: "readFailed"));

						else

							nfcDataPrivate
									.put("DataUtf8", "sector_" + i,
											(data.length > 0 ? new String(
													data, "UTF-8")
													: "readFailed"));

						// The JSON already stored for the sector is parsed again so that each
						// block adds its own block_<j> key. An unparsable value starts over with
						// an empty object.
						JSONObject accessConditionsJson;

						if (nfcDataPrivate
								.get("AccessConditions", "sector_" + i) != null)
							try {
								accessConditionsJson = new JSONObject(
										nfcDataPrivate
												.get("AccessConditions",
														"sector_" + i));
							} catch (JSONException e) {
								accessConditionsJson = new JSONObject();
								e.printStackTrace();
							}
						else
							accessConditionsJson = new JSONObject();

						try {
							JSONObject curBLockJson = new JSONObject();

							// Indexes 0–2 are described through dataBlocks[j]; any higher index is
							// described through the trailer fields.
							if (j < 3) {

								curBLockJson.put("read",
										mfr
												.getSector(i)
												.getAccessConditions().dataBlocks[j].read.toString());
								curBLockJson.put("write",
										mfr
												.getSector(i)
												.getAccessConditions().dataBlocks[j].write.toString());
								curBLockJson.put("increment",
										mfr
												.getSector(i)
												.getAccessConditions().dataBlocks[j].increment.toString());
								curBLockJson.put("decrement",
										mfr
												.getSector(i)
												.getAccessConditions().dataBlocks[j].decrement.toString());
							} else {

								curBLockJson.put("keyARead",
										mfr
												.getSector(i)
												.getAccessConditions().trailer.keyARead.toString());
								curBLockJson.put("keyAWrite",
										mfr
												.getSector(i)
												.getAccessConditions().trailer.keyAWrite.toString());
								curBLockJson.put("keyBRead",
										mfr
												.getSector(i)
												.getAccessConditions().trailer.keyBRead.toString());
								curBLockJson.put("keyBWrite",
										mfr
												.getSector(i)
												.getAccessConditions().trailer.keyBWrite.toString());

								curBLockJson.put("accessBitsRead",
										mfr
												.getSector(i)
												.getAccessConditions().trailer.accessBitsRead.toString());
								curBLockJson.put("accessBitsWrite",
										mfr
												.getSector(i)
												.getAccessConditions().trailer.accessBitsWrite.toString());

							}

							accessConditionsJson.put("block_" + j,
									curBLockJson);

						} catch (AuthenticationException e) {
							e.printStackTrace();
						} catch (ReadException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						nfcDataPrivate
								.put("AccessConditions",
										"sector_" + i,
										accessConditionsJson.toString());

					}

				}

				try {
					// Zero entries are skipped. Subtracting 0xffff0000 in int arithmetic equals
					// adding 0x10000 modulo 2^32, so k = 0xffff0301 gives aid "301". Each
					// application's sectors are stored as a comma-joined string such as "1,2", and
					// Mad/Apps is written only when at least one application was found.
					final int[] applicationDirectoryKeys = mfr.readApplicationDirectory();
					JSONArray applicationsJsonArray = new JSONArray();

					try {
						for (int k : applicationDirectoryKeys) {

							if (k != 0) {
								JSONObject appJsonObject = new JSONObject();
								int applicationCode = k - 0xffff0000;
								try {
									appJsonObject.put("aid",
											Integer.toHexString(applicationCode));

									String appSectorsJsonList = "";

									for (int sector : mfr.getApplicationSectors(k)) {

										if (appSectorsJsonList.length() > 0)
											appSectorsJsonList = appSectorsJsonList
													+ ",";

										appSectorsJsonList += sector;

									}

									appJsonObject.put("sectors",
											appSectorsJsonList);

									applicationsJsonArray.put(appJsonObject);

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

						}

						if (applicationsJsonArray.length() > 0)
							nfcDataPrivate.put("Mad", "Apps",
									applicationsJsonArray.toString());

					} catch (AuthenticationException e) {
						e.printStackTrace();
					} catch (ReadException e) {
						e.printStackTrace();
					}
				} catch (AuthenticationException e) {
					e.printStackTrace();
				} catch (ReadException e) {
					e.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					mfcWrapper.close();
					mfc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Block size is derived as total size over block count; for example, 1024 bytes over
			// 64 blocks gives 16.
			int mfc_size = mfc.getSize();
			int mfc_block_size = mfc.getSize() / mfc.getBlockCount();
			int mfc_block_count = mfc.getBlockCount();
			int mfc_sector_count = mfc.getSectorCount();

			String memSize = String.valueOf(mfc_size);
			String blockSize = String.valueOf(mfc_block_size);
			String blockCount = String.valueOf(mfc_block_count);
			String sectorCount = String.valueOf(mfc_sector_count);

			nfcServiceData.put("MifareClassic", "Size", memSize);

			nfcServiceData.put("MifareClassic", "BlockSize", blockSize);

			nfcServiceData.put("MifareClassic", "BlockCount", blockCount);

			nfcServiceData.put("MifareClassic", "SectorCount", sectorCount);

		}

		// DSFID and response flags are each stored as a single hex byte, and the id bytes at
		// indexes 5 and 6 are read, so the id needs at least seven bytes.
		if (TagTechs.contains(tag, NfcV.class.getName())) { // NFCForum Type 5
			Log.i(intentTag, "read NfcV");

			NfcV nfcV = NfcV.get(tag);

			nfcServiceData.put("ICODE", "DSFId", HexUtil
					.toHex(new byte[] { nfcV.getDsfId() }));

			nfcServiceData.put("ICODE", "ResponseFlags", HexUtil
					.toHex(new byte[] { nfcV.getResponseFlags() }));

			byte[] id = tag.getId();

			// memory size in bytes by IC type
			int mem = 112;
			byte b = id[5];

			if (b == (byte) 0x01)
				mem = 112;
			else if (b == (byte) 0x02)
				mem = 160;
			else if (b == (byte) 0x03)
				mem = 32;

			int totalBlocks = mem / 4;

			nfcServiceData.put("MifareClassic", "Size", String.valueOf(mem));

			nfcServiceData.put("MifareClassic", "BlockSize", String.valueOf(4));

			nfcServiceData.put("MifareClassic", "BlockCount", String.valueOf(totalBlocks));

			String manufacturer = "Unknown";

			if (id[6] == 0x04)
				manufacturer = "NXP Semiconductors (Germany)";

			nfcServiceData
					.put("ICODE", "Manufacturer", manufacturer);

			try {
				if (nfcV.isConnected())
					nfcV.close();

				nfcV.connect();

				ByteArrayOutputStream cmd;
				byte[] ustd;

				cmd = new ByteArrayOutputStream();

				try {

					// The request is the two leading bytes followed by the tag's id; its reply is
					// logged as system information.
					cmd.write(new byte[] { 0x20, (byte) 0x2b });
					cmd.write(nfcV.getTag().getId());

				} catch (IOException e) {
					e.printStackTrace();
				}

				ustd = nfcV.transceive(cmd.toByteArray());

				try {
					cmd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String infoIcode = HexUtil.toHex(ustd);

				Log
						.i(
								"BaseReadRFIDActivity Read Additional Data",
								"ICODE System Information bytes: "
										+ infoIcode);

				// Bytes 11 and 14 are read directly, so they are stored only when the reply
				// holds at least 15 bytes.
				if (ustd.length > 14) {
					nfcServiceData
							.put("ICODE", "AFINUM", HexUtil
									.toHex(new byte[] { ustd[11] }));

					nfcServiceData
							.put("ICODE", "ICReference", HexUtil
									.toHex(new byte[] { ustd[14] }));
				}

				// Each block is requested separately with the loop index appended as a single
				// byte, and the whole reply is stored as that block's value. An IOException from
				// any transceive ends the section, and the method returns null.
				for (int i = 0; i < totalBlocks; i++) {

					cmd = new ByteArrayOutputStream();

					try {

						cmd.write(new byte[] { 0x20, (byte) 0x20 });
						cmd.write(nfcV.getTag().getId());
						cmd.write(new byte[] { (byte) i });

					} catch (IOException e) {
						e.printStackTrace();
					}

					ustd = nfcV.transceive(cmd.toByteArray());

					cmd.close();

					try {

						if (nfcServiceData
								.get("DataHex", "block_" + i) != null)
							nfcServiceData
									.put("DataHex", "block_" + i,
											nfcServiceData
													.get("DataHex", "block_" + i)
													+ "\n"
													+ (ustd.length > 0 ? HexUtil
															.toHex(ustd)
															: "readFailed"));

						else
							nfcServiceData
									.put("DataHex", "block_" + i,
											(ustd.length > 0 ? HexUtil.toHex(ustd)
													: "readFailed"));

						if (nfcServiceData
								.get("DataUsAscii", "block_" + i) != null)
							nfcServiceData
									.put("DataUsAscii", "block_" + i,
											nfcServiceData
													.get("DataUsAscii", "block_" + i)
													+ "\n"
													+ (ustd.length > 0 ? new String(
															ustd, "US-ASCII")
															: "readFailed"));

						else
							nfcServiceData
									.put("DataUsAscii", "block_" + i,
											(ustd.length > 0 ? new String(
													ustd, "US-ASCII")
													: "readFailed"));

						if (nfcServiceData
								.get("DataUtf8", "block_" + i) != null)
							nfcServiceData
									.put("DataUtf8", "block_" + i,
											nfcServiceData
													.get("DataUtf8", "block_" + i)
													+ "\n"
													+ (ustd.length > 0 ? new String(
															ustd, "UTF-8")
															: "readFailed"));

						else
							nfcServiceData
									.put("DataUtf8", "block_" + i,
											(ustd.length > 0 ? new String(
													ustd, "UTF-8")
													: "readFailed"));

						// Every block read here is recorded as "writable".
						nfcServiceData
								.put("AccessConditions", "block_" + i,
										"writable");

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}

			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			} finally {

				try {

					nfcV.close();

				} catch (IOException e2) {
					e2.printStackTrace();
				}

			}

		}

		if (TagTechs.contains(tag, MifareUltralight.class.getName())) {
			int lengthNumPages;
			ultraLight = MifareUltralight.get(tag);

			// Any type other than ULTRALIGHT_C ends up with 64; only ULTRALIGHT_C gives 168. The
			// stored BlockCount is that figure divided by 4, e.g. 16.
			if (ultraLight.getType() == MifareUltralight.TYPE_ULTRALIGHT
					|| ultraLight.getType() != MifareUltralight.TYPE_ULTRALIGHT_C) {
				lengthNumPages = 64;
			} else {
				lengthNumPages = 168;
			}

			nfcServiceData.put("MifareClassic", "Size", String.valueOf(lengthNumPages));

			nfcServiceData.put("MifareClassic", "BlockSize", String.valueOf(4));

			nfcServiceData.put("MifareClassic", "BlockCount", String
					.valueOf(lengthNumPages / 4));

			try {
				ultraLight.connect();

				// Each readPages call returns four pages, so j steps by 4 and each reply fills
				// blocks j to j+3. With 64, reads start at pages 0, 4, 8 and 12.
				for (int j = 0; j < (lengthNumPages / 4); j = j + 4) {

					int ixData = j;
					byte[] temp;
					byte[] array = ultraLight.readPages(j);

					temp = new byte[4];

					// The loop runs one step past the array end, so the block that ends at the
					// last byte is stored; the i < array.length guard keeps that extra step from
					// copying.
					for (int i = 0; i <= array.length; i++) {

						if (i > 0 && i % 4 == 0) {

							if (nfcServiceData
									.get("DataHex", "block_" + ixData) != null)
								nfcServiceData
										.put("DataHex", "block_" + ixData,
												nfcServiceData
														.get("DataHex", "block_" + ixData)
														+ "\n" + HexUtil.toHex(temp));

							else
								nfcServiceData
										.put("DataHex", "block_" + ixData, HexUtil
												.toHex(temp));

							if (nfcServiceData
									.get("DataUsAscii", "block_" + ixData) != null)

								nfcServiceData
										.put("DataUsAscii", "block_" + ixData,
												nfcServiceData
														.get("DataUsAscii", "block_" + ixData)
														+ "\n"
														+ new String(temp,
																"US-ASCII"));
							else
								nfcServiceData
										.put("DataUsAscii", "block_" + ixData,
												new String(temp, "US-ASCII"));

							if (nfcServiceData
									.get("DataUtf8", "block_" + ixData) != null)
								nfcServiceData
										.put("DataUtf8", "block_" + ixData,
												nfcServiceData
														.get("DataUtf8", "block_" + ixData)
														+ "\n"
														+ new String(temp,
																"UTF-8"));

							else
								nfcServiceData
										.put("DataUtf8", "block_" + ixData,
												new String(temp, "UTF-8"));

							String conditions = "writable";

							// Blocks 0 and 1 are marked read-only, block 2 part-writable and the
							// rest writable.
							if (ixData < 2)
								conditions = "read-only";
							else if (ixData < 3)
								conditions = "part-writable";

							nfcServiceData
									.put("AccessConditions", "block_" + ixData, conditions);
							ixData++;
						}
						if (i < array.length) {
							temp[i % 4] = array[i];
						}
					}
				}

			} catch (IOException e) {
				// Unlike the NfcV and Mifare Classic sections, an IOException here only logs, and
				// the method still returns the data.
				Log.e(LOG_TAG,
						"IOException while writing MifareUltralight message...",
						e);
			} finally {
				try {
					ultraLight.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error closing tag...", e);
				}
			}

		}

		// Runs only when no earlier section stored any DataHex entries. Characters 2–3 of the
		// stored tag id equal to "20" relabel TagInfo/TagType as "my-d".
		if (TagTechs.contains(tag, NfcA.class.getName())
				&& nfcServiceData.getData().get("DataHex") == null) {
			Log.d(LOG_TAG, "read NfcA data");
			nfcA = NfcA.get(tag);

			Log.d(LOG_TAG, "id " + nfcServiceData.getTagId() + " myd "
					+ nfcServiceData.getTagId().substring(2, 4));

			if (nfcServiceData.getTagId().substring(2, 4).equals("20"))
				nfcServiceData.put("TagInfo", "TagType", "my-d");

			try {
				nfcA.connect();

				// Two fixed frames are sent, then the thread waits up to 1000 ms on the nfcA
				// monitor before reading. An interrupt during that wait ends the section, but the
				// method still returns the data.
				nfcA.transceive(new byte[] { (byte) 0xc2, (byte) 0xff });
				nfcA.transceive(new byte[] { (byte) 0x00, (byte) 0x00 });

				synchronized (nfcA) {
					nfcA.wait(1000);
				}

				byte[] temp;

				// Reads run with j = 0, 4, ..., 252, 64 requests in all, each sending 0x30 and j
				// truncated to a byte. Each reply is split into 4-byte blocks numbered from j,
				// with temp replaced after every block.
				for (int j = 0; j < 255; j += 4) {
					byte[] array = nfcA.transceive(new byte[] { (byte) 0x30,
							(byte) j });

					Log.d(LOG_TAG, j + " " + HexUtil.toHex(array));

					int ixData = j;

					temp = new byte[4];

					for (int i = 0; i <= array.length; i++) {

						if (i > 0 && i % 4 == 0) {

							if (nfcServiceData
									.get("DataHex", "block_" + ixData) != null)
								nfcServiceData
										.put("DataHex", "block_" + ixData,
												nfcServiceData
														.get("DataHex", "block_" + ixData)
														+ "\n"
														+ (temp.length > 0 ? HexUtil
																.toHex(temp)
																: "readFailed"));

							else
								nfcServiceData
										.put("DataHex", "block_" + ixData,
												(temp.length > 0 ? HexUtil.toHex(temp)
														: "readFailed"));

							if (nfcServiceData
									.get("DataUsAscii", "block_" + ixData) != null)

								nfcServiceData
										.put("DataUsAscii", "block_" + ixData,
												nfcServiceData
														.get("DataUsAscii", "block_" + ixData)
														+ "\n"
														+ (temp.length > 0 ? new String(
																temp, "US-ASCII")
																: "readFailed"));
							else
								nfcServiceData
										.put("DataUsAscii", "block_" + ixData,
												(temp.length > 0 ? new String(
														temp, "US-ASCII")
														: "readFailed"));

							if (nfcServiceData
									.get("DataUtf8", "block_" + ixData) != null)
								nfcServiceData
										.put("DataUtf8", "block_" + ixData,
												nfcServiceData
														.get("DataUtf8", "block_" + ixData)
														+ "\n"
														+ (temp.length > 0 ? new String(
																temp, "UTF-8")
																: "readFailed"));

							else
								nfcServiceData
										.put("DataUtf8", "block_" + ixData,
												(temp.length > 0 ? new String(
														temp, "UTF-8")
														: "readFailed"));

							String conditions = "unknown";

							// Blocks below 3 are marked read-only; all others are recorded as
							// "unknown".
							if (ixData < 3)
								conditions = "read-only";

							nfcServiceData
									.put("AccessConditions", "block_" + ixData, conditions);

							ixData++;
							temp = new byte[4];

						}
						if (i < array.length)
							temp[i % 4] = array[i];

					}

				}

			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			} catch (InterruptedException e) {
				e.printStackTrace();

			} finally {
				if (nfcA != null) {
					try {
						nfcA.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Error closing tag...", e);
					}
				}
			}
		}

		Log.i("Read Additional Data", "end");

		return nfcServiceData;

	}

}
