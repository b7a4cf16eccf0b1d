/*
 * Matches RMS records whose leading UTF string equals the given key, which is the key-then-value
 * layout KeyValueStore writes. A record that can't be read as a UTF string never matches, and
 * neither does any record when the key is null.
 */
package com.a.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * RMS 记录过滤器：按 key 过滤记录
 */
public final class KeyRecordFilter implements RecordFilter {

    private String key = null;

    KeyRecordFilter(String key) {
        this.key = key;
    }

    /**
     * 判断该记录的 key 是否与目标 key 匹配
     */
    public final boolean matches(byte[] record) {
        String recordKey = null;
        ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
        DataInputStream dataIn = new DataInputStream(byteIn);

        try {
            recordKey = dataIn.readUTF();
        } catch (IOException e) {
            ;
        }

        return recordKey != null && recordKey.equals(this.key);
    }
}
