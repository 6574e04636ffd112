/*
 * Deep-copies objects by Java serialization: the object graph is written to an in-memory byte
 * array and read back, so the copy shares no serialized references with the original. Everything
 * reachable must be Serializable. The list variant throws a RuntimeException on failure, while the
 * general variant returns null.
 */
package com.lanvavia.uhmcs.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SerializableUtils {


    public static <T extends Serializable> ArrayList<T> deepCopyList(ArrayList<T> original) {
        try {
            // 创建字节数组输出流
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            // 将原始列表写入对象输出流
            objectOutputStream.writeObject(original);
            // Closing flushes the object stream, so the byte array holds the complete graph before
            // it is read.
            objectOutputStream.close();

            // 创建字节数组输入流
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

            // 从对象输入流中读取深拷贝的列表
            return (ArrayList<T>) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A non-serializable element arrives here as NotSerializableException, an IOException,
            // wrapped in a RuntimeException.
            throw new RuntimeException("深拷贝失败", e);
        }
    }
    /**
     * Transient fields come back with default values in the copy, and a null input serializes as
     * null and returns null.
     */
    public static <T> T deepCopy(T object) {
        try {
            // 创建 ByteArrayOutputStream 用于序列化
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            // 将对象写入流
            objectOutputStream.writeObject(object);
            // A flush is enough here because the bytes are taken from the underlying array right
            // after it.
            objectOutputStream.flush();

            // 创建 ByteArrayInputStream 用于反序列化
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

            // 读取对象并转换为泛型类型
            //noinspection unchecked
            return (T) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Because failure returns null, a caller cannot tell it apart from copying a null
            // object.
            e.printStackTrace();
            return null;
        }
    }
}
