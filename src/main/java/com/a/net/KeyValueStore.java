/*
 * Persists string pairs in one RMS record store named "hyju_" plus the given name. Each record
 * holds the key then the value as writeUTF strings. Each save and load opens the store, finds the
 * first record whose key matches via KeyRecordFilter, and closes it again, so the store field is
 * normally null between calls. Checked exceptions leave unchecked through rethrow.
 */
package com.a.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * RMS 存储操作封装：根据 key 读写记录
 */
public final class KeyValueStore {

    String storeName;
    RecordStore store = null;

    KeyValueStore(String name) {
        this.storeName = "hyju_" + name;
        System.out.println(storeName);
    }

    /**
     * 保存或更新一条 key-value 记录
     */
    public final void save(String key, String value) {
        try {
            try {
                this.store = RecordStore.openRecordStore(this.storeName, true);
            } catch (Exception openError) {
                // An open failure is replaced by an exception carrying only the store name.
                throw new Exception("rms name = " + this.storeName);
            }

            // findRecordId gives -1 when no record matches.
            int recordId = this.findRecordId(key);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(key);
            dataOut.writeUTF(value);
            byte[] data = byteOut.toByteArray();
            byteOut.close();
            dataOut.close();

            try {
                this.store.getRecord(recordId);
                // An existing key is overwritten in place, so a second save of the same key
                // doesn't add a second record.
                this.store.setRecord(recordId, data, 0, data.length);
            } catch (Exception notFound) {
                // 记录不存在（ID 为 -1 时亦然）则新增
                try {
                    this.store.addRecord(data, 0, data.length);
                } catch (Exception addError) {
                    // A failed add is printed and swallowed, so save still returns normally.
                    addError.printStackTrace();
                }
            }

            this.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * 根据 key 加载 value 字符串
     */
    public final String load(String key) {
        try {
            try {
                this.store = RecordStore.openRecordStore(this.storeName, true);
            } catch (Exception openError) {
                ;
            }

            int recordId;
            String value;
            // Returns null when no record holds the key.
            if ((recordId = this.findRecordId(key)) > -1) {
                byte[] record = this.store.getRecord(recordId);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                // 跳过 key
                dataIn.readUTF();
                value = dataIn.readUTF();
                dataIn.close();
                byteIn.close();
            } else {
                value = null;
            }
            this.close();
            return value;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * 根据 key 查找对应的那条记录的 ID
     */
    public final int findRecordId(String key) {
        // Only the first matching record is used; any exception, including a null store, yields
        // -1.
        int recordId = -1;
        KeyRecordFilter filter = new KeyRecordFilter(key);

        RecordEnumeration enumeration;
        try {
            if ((enumeration = this.store.enumerateRecords(filter, null, false)).hasNextElement()) {
                recordId = enumeration.nextRecordId();
            }
        } catch (Exception e) {
            ;
        }

        return recordId;
    }

    /**
     * 关闭 RecordStore
     */
    public final void close() {
        try {
            this.store.closeRecordStore();
            // The field is cleared only when closing succeeds.
            this.store = null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // 不声明受检异常地将其原样抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
