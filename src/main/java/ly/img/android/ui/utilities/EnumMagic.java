package ly.img.android.ui.utilities;

import android.support.annotation.IntRange;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation for parrsing Enums from ints, strings or parse them from other enums more save.
 */
public class EnumMagic {

    /**
     * This will parse a string to the enum value.
     * If no enum value is found NULL will be returned.
     *
     * @param clazz      required The enum class.
     * @param enumString required The name of the enum.
     * @param <T>        required The enum class type.
     * @return the matching enum value or NULL
     */
    @Nullable
    public static <T extends Enum> T parseEnum(Class<T> clazz, String enumString) {
        // Enum.valueOf throws IllegalArgumentException when no constant has this exact,
        // case-sensitive name, and that case becomes null. A null enumString makes it throw
        // NullPointerException, which is not caught.
        try {
            return (T) Enum.valueOf(clazz, enumString);
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }

    /**
     * This will parse a enum value to the matching enum value from another enum.
     * If no enum value is found NULL will be returned.
     *
     * @param clazz   required The enum class.
     * @param fromEnum required The enum value to parse
     * @param <T>     required The enum class type.
     * @return the matching enum value or NULL
     */
    public static <T extends Enum> T resolveEnum(Class<T> clazz, Enum fromEnum) {
        try {
            // Constants are matched by name only, so the two enums need no shared type. A null
            // fromEnum throws NullPointerException before the lookup.
            return (T) Enum.valueOf(clazz, fromEnum.name());
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }

    /**
     * This will return the enum on the position of the given index.
     * If no enum value is found NULL will be returned.
     *
     * @param clazz required The enum class.
     * @param index required The index of the enum
     * @param <T>   required The enum class type.
     * @return the matching enum value or NULL
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum> T enumAt(Class<T> clazz, @IntRange(from = 0) int index) {
        try {
            // Every enum has a static values() method, so invoke gets null as its receiver. It
            // returns the constants in declaration order.
            Method values = clazz.getMethod("values");
            T[] t = ((T[]) values.invoke(null));
            // An index at or past the end gives null. A negative index is not checked here and
            // throws, which is why the parameter is marked @IntRange(from = 0).
            if (t != null && t.length > index) {
                return t[index];
            }
        } catch (NoSuchMethodException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (InvocationTargetException ignore) {
        }

        return null;
    }
}
