/*
 * Reads a binary stream of length-prefixed records and hands the parsed values to a WeatherRecord,
 * which it saves. parseStream reads a 16-byte header followed by records. Each record starts with
 * a 4-byte length, which counts these 5 header bytes, and a 1-byte type. Type 1 sets the base
 * update time; type 3 sets the location name; type 4 sets region, subregion, category, icon,
 * humidity and time; type 5 sets the temperature, and the record is then saved if the region pair
 * is listed in locationKeys. Values set by earlier records feed later ones, so record order in the
 * stream matters. Row ids found or created through SavedLocation2 and LocationRecord are cached
 * per parser, so each key reaches the database at most once.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

class WeatherStreamParser {
    /**
     * Set by parseStream and used by the record lookups and saves; it is null until then.
     */
    private Context context = null;
    /**
     * Parses the month/day/year hour:minute:second strings built from record bytes. The
     * constructor sets it to UTC, so results are epoch seconds that do not depend on the device
     * time zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    /**
     * Epoch seconds from the latest type 1 record or version-one type 4 record; version-zero
     * records add offsets to it, and it is 0 until one of those has been seen.
     */
    private long lastUpdate;
    private SavedLocation2 categoryRecord = new SavedLocation2();
    /**
     * Decimal strings of bytes 4 and 5 of the latest type 4 record; joined with a comma they form
     * locationKey, e.g. bytes 1 and 7 give "1,7".
     */
    String regionCode = "", subregionCode = "";
    private String locationKey = "";
    /**
     * Maps locationKey to the SavedLocation2 row id as text, filled on the first lookup of each
     * key.
     */
    private HashMap<String,String> locationIdCache = new HashMap<>();
    private LocationRecord locationRecord = new LocationRecord();
    private String categoryCode = "";
    /**
     * Maps categoryCode to the LocationRecord id as text, filled on the first lookup of each code.
     */
    private HashMap<String,String> categoryIdCache = new HashMap<>();
    /**
     * A single WeatherRecord is reused for every save, so fields the current records do not set
     * keep their earlier values.
     */
    private WeatherRecord weatherStore = new WeatherRecord();
    /**
     * Only type 5 records whose region,subregion key appears in this list are saved.
     */
    private String[] locationKeys = new String[]{"0,0", "0,4", "0,5", "0,6", "0,21",
            "1,1", "1,7", "1,192", "1,193", "1,194", "1,195", "1,196", "2,2", "2,3", "3,0", "6,1",
            "2,22", "3,1", "7,193", "19,0", "4,194", "1,39"};
    /**
     * Reusable buffers: sliceBytes and intToBytes return these arrays themselves, so a result is
     * overwritten by the next call of the same length and must be used before then.
     */
    private byte[] intBuffer = new byte[4];
    private byte[] oneByteBuffer = new byte[1];
    private byte[] twoByteBuffer = new byte[2];
    private byte[] threeByteBuffer = new byte[3];
    private byte[] fourByteBuffer = new byte[4];
    private String sourceName;
    private String locationId;

    WeatherStreamParser(String sourceName, String locationId) {
        this.sourceName = sourceName;
        this.locationId = locationId;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Loops because read may return fewer bytes than asked for. Returns dataLen on success, or -1
     * if the stream ends first; any bytes already read stay in data but are not counted.
     */
    private int readFully(InputStream is, byte[] data, int dataLen) throws IOException {
        int offset = 0;
        while (offset < dataLen) {
            int bytesRead = is.read(data, offset, dataLen - offset);
            if (bytesRead == -1) {
                return -1;
            }
            offset += bytesRead;
        }
        return dataLen;
    }

    /**
     * Returns dataLen once every byte has been skipped, or -1 when skip makes no progress; a
     * dataLen of 0 returns 0 without touching the stream.
     */
    private long skipFully(InputStream is, long dataLen) throws IOException {
        int offset = 0;
        while (offset < dataLen) {
            long bytesSkipped = is.skip(dataLen - offset);
            // skip gives 0, not -1, once the stream has ended
            if (bytesSkipped <= 0) {
                return -1;
            }
            offset += bytesSkipped;
        }
        return dataLen;
    }

    /**
     * Builds the date from bytes 9 (month) and 10 (day), bytes 7-8 (year, through toSignedInt) and
     * bytes 11-13 (time); month and day are used as signed bytes here. The record id is reset to
     * -1 first, and on a parse error lastUpdate keeps its previous value.
     */
    private void parseTimeHeader(byte[] data) {
        weatherStore.setRecordId(-1);
        try {
            Date sourceLocationUpdateTimeUTCRaw =
                    dateFormat.parse(data[9] + "/" + data[10] + "/" +
                            toSignedInt(sliceBytes(data, 7, 2)) + " " + data[11] + ":" +
                            data[12] + ":" + data[13]);
            lastUpdate = sourceLocationUpdateTimeUTCRaw.getTime() / 1000;
            weatherStore.setSource(sourceName);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into intBuffer and returns it; toSignedInt calls it with 0 to get a zeroed array to
     * fill.
     */
    private byte[] intToBytes(int data) {
        ByteBuffer.wrap(intBuffer).order(ByteOrder.BIG_ENDIAN).putInt(data);
        return intBuffer;
    }


    /**
     * For len 1 to 4 the returned array is one of the shared buffers; any other length gets a new
     * array.
     */
    private byte[] sliceBytes(byte[] data, int offset, int len) {
        if (len == 1) {
            System.arraycopy(data, offset, oneByteBuffer, 0, len);
            return oneByteBuffer;
        } else if (len == 2) {
            System.arraycopy(data, offset, twoByteBuffer, 0, len);
            return twoByteBuffer;
        } else if (len == 3){
            System.arraycopy(data, offset, threeByteBuffer, 0, len);
            return threeByteBuffer;
        } else if (len == 4){
            System.arraycopy(data, offset, fourByteBuffer, 0, len);
            return fourByteBuffer;
        } else {
            byte[] result = new byte[len];
            System.arraycopy(data, offset, result, 0, len);
            return result;
        }
    }

    /**
     * Gives the byte's value as 0 to 255, e.g. (byte) 0xC8 becomes 200 instead of -56.
     */
    private int unsignedByte(int data) {
        return data & 0xFF;
    }

    /**
     * Bytes 2-3 choose the layout: 0 means version zero, and any other value means version one.
     */
    private void parseRecord(byte[] data) {
        int versionNumber = toSignedInt(sliceBytes(data, 2, 2));
        if (versionNumber == 0) {
            parseVersionZero(data);
        } else {
            parseVersionOne(data);
        }
    }

    /**
     * The record time is lastUpdate plus the hours at 9-10 and 13-16 times 3600, plus the minutes
     * at byte 11 times 60. For example, lastUpdate 1000, hours 2 and 0, and minute 30 give 1000 +
     * 7200 + 1800 = 10000.
     */
    private void parseVersionZero(byte[] data) {
        regionCode = "" + unsignedByte(data[4]);
        subregionCode = "" + unsignedByte(data[5]);
        locationKey = regionCode + "," + subregionCode;
        int timeOffsetHours = toSignedInt(sliceBytes(data, 9, 2));
        int diffFromLocationTimeRaw = toSignedInt(sliceBytes(data, 13, 4));
        int timeOffsetMin = unsignedByte(data[11]);
        weatherStore.setTime((lastUpdate + (timeOffsetHours + diffFromLocationTimeRaw) * 60
                * 60 + timeOffsetMin * 60) + "");
        categoryCode = "" + unsignedByte(data[17]);
        weatherStore.setIcon(unsignedByte(data[18]) + "");
        weatherStore.setHumidity(toSignedInt(sliceBytes(data, 19, 4)) + "");
    }

    /**
     * Reads its own timestamp from bytes 29-35 (year at 29-30, then month, day, hour, minute and
     * second), uses it unchanged as the record time, and also replaces lastUpdate with it.
     */
    private void parseVersionOne(byte[] data) {
        regionCode = "" + unsignedByte(data[4]);
        subregionCode = "" + unsignedByte(data[5]);
        locationKey = regionCode + "," + subregionCode;
        categoryCode = "" + unsignedByte(data[17]);
        weatherStore.setIcon(unsignedByte(data[18]) + "");
        weatherStore.setHumidity(toSignedInt(sliceBytes(data, 19, 4)) + "");
        try {
            Date dateRaw = dateFormat.parse(unsignedByte(data[31]) + "/" +
                    unsignedByte(data[32]) + "/" + toSignedInt(sliceBytes(data, 29, 2)) + " "
                    + unsignedByte(data[33]) + ":" + unsignedByte(data[34])
                    + ":" + unsignedByte(data[35]));
            lastUpdate = dateRaw.getTime() / 1000;
            weatherStore.setTime(lastUpdate + "");
            weatherStore.setSource(sourceName);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void parseSubRecord(byte[] data) {
        parseLocationRecord(data);
    }

    /**
     * Temperature is a big-endian IEEE float at bytes 6-9. The ids come from the locationKey and
     * categoryCode of the last type 4 record: the region id is written into the wind field and the
     * category id into the description, and then the record is saved.
     */
    private void parseLocationRecord(byte[] data) {

        float temperatureRaw = toFloat(sliceBytes(data, 6, 4));
        weatherStore.setTemperature(temperatureRaw + "");
        // The loop only tests whether the key is listed; break stops it after the single match.
        for (String location : locationKeys) {
            if (location.equals(locationKey)) {
                String ret = locationIdCache.get(locationKey);
                if (ret != null) {
                    weatherStore.setWind(ret);
                } else {
                    categoryRecord.setRowId(-1);
                    categoryRecord.setLatitude(regionCode);
                    categoryRecord.setLongitude(subregionCode);
                    boolean ok = categoryRecord.loadLocation(context);
                    // When no row exists, one is saved with an empty name and getRowId is then
                    // read as the id to cache.
                    if (!ok) {
                        categoryRecord.setName("");
                        categoryRecord.saveLocation(context);
                    }
                    ret = categoryRecord.getRowId() + "";
                    weatherStore.setWind(ret);
                    locationIdCache.put(locationKey, ret);
                }
                ret = categoryIdCache.get(categoryCode);
                if (ret != null) {
                    weatherStore.setDescription(ret);
                } else {
                    locationRecord.setId(-1);
                    locationRecord.setType(categoryCode);
                    boolean ok = locationRecord.load(context);
                    if (!ok) {
                        locationRecord.setName("");
                        locationRecord.save(context);
                    }
                    ret = locationRecord.getId() + "";
                    weatherStore.setDescription(ret);
                    categoryIdCache.put(categoryCode, ret);
                }
                weatherStore.save(context);
                break;
            }
        }
    }

    private float toFloat(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getFloat();
    }

    // sign-magnitude big-endian integer: the top bit is the sign
    private int toSignedInt(byte[] data) {
        // Shorter arrays are right-aligned in a zeroed 4-byte buffer before the top bit of their
        // first byte is tested. For example, {0x80, 0x05} becomes 0,0,0x80,0x05, the bit is
        // cleared and -5 is returned, while {0x01, 0x02} gives 258. For 4-byte input the sign bit
        // is cleared in the passed array itself, so the caller's bytes change.
        if (data.length < 4) {
            byte[] zeros = intToBytes(0);
            for (int i = 0; i < data.length; i++) {
                zeros[3 - i] = data[data.length - 1 - i];
            }
            boolean sign = (zeros[4 - data.length] & 0x80) == 0x80;
            if (sign){
                zeros[4 - data.length] = (byte) (zeros[4 - data.length] & 0x7F);
                    return -ByteBuffer.wrap(zeros).order(ByteOrder.BIG_ENDIAN).getInt();
            }
            return ByteBuffer.wrap(zeros).order(ByteOrder.BIG_ENDIAN).getInt();
        } else {
            boolean sign = (data[0] & 0x80) == 0x80;
            if (sign) {
                data[0] = (byte) (data[0] & 0x7F);
                return -ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt();
            }
            return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt();
        }
    }

    /**
     * An IOException is printed and swallowed, but a record length under 5 or a short skip throws
     * a plain Exception to the caller; the stream is closed in every case.
     */
    void parseStream(InputStream is, Context context) throws Exception {
        try {
            this.context = context;
            byte[] sourceHeader = new byte[16];
            byte[] recordLengthRaw = new byte[4];
            byte[] recordTypeRaw = new byte[1];
            byte[] recordSegment = new byte[250];
            // Each pass reads a 16-byte header whose contents are not used, then reads records
            // until four 0x37 bytes or the end of the stream. Leaving the inner loop returns here,
            // so several header-plus-records blocks may follow one another.
            while (readFully(is, sourceHeader, 16) != -1) {
                while (readFully(is, recordLengthRaw, 4) != -1) {
                    boolean eof = recordLengthRaw[0] == (byte) 0x37
                            && recordLengthRaw[1] == (byte) 0x37
                            && recordLengthRaw[2] == (byte) 0x37
                            && recordLengthRaw[3] == (byte) 0x37;
                    if (eof) {
                        break;
                    }
                    int ret = readFully(is, recordTypeRaw, 1);
                    if (ret == -1) {
                        break;
                    }
                    int recordLength = toSignedInt(recordLengthRaw);
                    byte recordType = recordTypeRaw[0];
                    // Records with an empty payload, a length over 255, or an unhandled type are
                    // skipped. A type byte above 127 is negative in Java and so falls under
                    // recordType < 1. A length of at most 255 leaves at most 250 payload bytes,
                    // which is exactly the size of recordSegment.
                    if (recordLength < 5) {
                        throw new Exception();
                    } else if (recordLength == 5 || recordLength > 255
                            || recordType > 5 || recordType < 1 || recordType == 2) {
                        long lenExp = recordLength - 5;
                        long skipped = skipFully(is, lenExp);
                        if (skipped != lenExp) {
                            throw new Exception();
                        }
                    } else if (recordType == 1 || recordType == 3 || recordType == 4
                            || recordType == 5) {
                        int dataLen = recordLength - 5;
                        // recordSegment is reused, so bytes past dataLen keep whatever earlier
                        // records left there.
                        ret = readFully(is, recordSegment, dataLen);
                        if (ret == -1){
                            break;
                        } else {
                            if (recordType == 1){
                                parseTimeHeader(recordSegment);
                            } else if (recordType == 3){
                                weatherStore.setLocationName(locationId);
                            } else if (recordType == 4) {
                                parseRecord(recordSegment);
                            } else {
                                parseSubRecord(recordSegment);
                            }
                        }
                    } else {
                        skipFully(is, recordLength - 5);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            is.close();
        }
    }
}
