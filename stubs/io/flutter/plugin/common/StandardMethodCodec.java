// Stand-in for the Flutter engine (not the real Flutter embedding): encodes method calls and
// replies as bytes. Values are null, booleans, 32- and 64-bit integers, doubles, strings, byte
// arrays, lists and maps, each written as a type byte and its data in little-endian order.
// Replies start with 0 (success, then the value) or 1 (error: code, message, details).
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    /**
     * Flutter's codec also handles BigInteger and int, long, float and double arrays; this stub
     * has no type bytes for them, so value() throws IllegalArgumentException on them, and
     * readValue rejects them as corrupted.
     */
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTES = 8, LIST = 12, MAP = 13;

    public ByteBuffer encodeMethodCall(MethodCall call) {
        Writer out = new Writer();
        out.value(call.method);
        out.value(call.arguments);
        return out.buffer();
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        ByteBuffer in = message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = readValue(in);
        Object arguments = readValue(in);
        if (!(method instanceof String) || in.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        Writer out = new Writer();
        out.write(0);
        out.value(result);
        return out.buffer();
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        Writer out = new Writer();
        out.write(1);
        out.value(errorCode);
        out.value(errorMessage);
        out.value(errorDetails);
        return out.buffer();
    }

    /** The value of a success envelope; an error envelope throws FlutterException. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        ByteBuffer in = envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = in.get();
        // Flutter rejects a success envelope that has bytes left after the value; this stub
        // returns the value without that check.
        if (flag == 0) {
            return readValue(in);
        }
        if (flag == 1) {
            Object code = readValue(in);
            Object message = readValue(in);
            Object details = readValue(in);
            // Flutter first checks that code is a String, message is null or a String and no bytes
            // remain, else it throws "Envelope corrupted"; here a wrong type gives
            // ClassCastException.
            throw new FlutterException((String) code, (String) message, details);
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    private static final class Writer extends ByteArrayOutputStream {
        ByteBuffer buffer() {
            ByteBuffer buffer = ByteBuffer.allocateDirect(size()).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(buf, 0, size());
            buffer.flip();
            return buffer;
        }

        void number(long value, int bytes) {
            for (int i = 0; i < bytes; i++) {
                write((int) (value >>> (8 * i)));
            }
        }

        void size(int value) {
            if (value < 254) {
                write(value);
            } else if (value <= 0xffff) {
                write(254);
                number(value, 2);
            } else {
                write(255);
                number(value, 4);
            }
        }

        void bytes(byte[] data) {
            size(data.length);
            write(data, 0, data.length);
        }

        void value(Object value) {
            if (value == null) {
                write(NULL);
            } else if (value instanceof Boolean) {
                write((Boolean) value ? TRUE : FALSE);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                write(INT);
                number(((Number) value).intValue(), 4);
            } else if (value instanceof Long) {
                write(LONG);
                number((Long) value, 8);
            } else if (value instanceof Float || value instanceof Double) {
                // Flutter pads the stream to an 8-byte boundary before a double's data; this stub
                // writes it right after the type byte and readValue skips no padding, so doubles
                // do not match Flutter's bytes.
                write(DOUBLE);
                number(Double.doubleToLongBits(((Number) value).doubleValue()), 8);
            } else if (value instanceof CharSequence) {
                write(STRING);
                bytes(value.toString().getBytes(StandardCharsets.UTF_8));
            } else if (value instanceof byte[]) {
                write(BYTES);
                bytes((byte[]) value);
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                write(LIST);
                size(list.size());
                for (Object item : list) {
                    value(item);
                }
            } else if (value instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) value;
                write(MAP);
                size(map.size());
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    value(entry.getKey());
                    value(entry.getValue());
                }
            } else {
                throw new IllegalArgumentException("Unsupported value: " + value + " of type " + value.getClass());
            }
        }
    }

    private static int readSize(ByteBuffer in) {
        int value = in.get() & 0xff;
        if (value == 254) {
            return in.getShort() & 0xffff;
        }
        return value == 255 ? in.getInt() : value;
    }

    private static Object readValue(ByteBuffer in) {
        byte type = in.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case DOUBLE:
                return in.getDouble();
            case STRING:
            case BYTES: {
                byte[] data = new byte[readSize(in)];
                in.get(data);
                return type == STRING ? new String(data, StandardCharsets.UTF_8) : data;
            }
            case LIST: {
                int size = readSize(in);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = readSize(in);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }
}
