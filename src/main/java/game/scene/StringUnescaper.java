package game.scene;

public final class StringUnescaper {
    public static String unescape(String escapedString) {
        char[] chars = escapedString.toCharArray();
        int length = chars.length;
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < length; ++i) {
            if (chars[i] == '\\') {
                ++i;
                // A backslash that ends the string is an escape that cannot be read.
                switch (i < length ? chars[i] : 0) {
                    case '1':
                        result.append('\u0001');
                        break;
                    case '2':
                        result.append('\u0002');
                        break;
                    case '3':
                        result.append('\u0003');
                        break;
                    case '4':
                        result.append('\u0004');
                        break;
                    case '5':
                        result.append('\u0005');
                        break;
                    case '7':
                        result.append('\u0007');
                        break;
                    case '"':
                        result.append('"');
                        break;
                    case '\'':
                        result.append('\'');
                        break;
                    case '\\':
                        result.append('\\');
                        break;
                    case 'b':
                        result.append('\b');
                        break;
                    case 'f':
                        result.append('\f');
                        break;
                    case 'n':
                        result.append('\n');
                        break;
                    case 'r':
                        result.append('\r');
                        break;
                    case 't':
                        result.append('\t');
                        break;
                    default:
                        return "\u5b57\u7b26\u4e32\u4e2d\u51fa\u73b0\u4e86\u65e0\u6cd5\u89e3\u91ca\u7684\u8f6c\u4e49\u5b57\u7b26";
                }
            } else {
                result.append(chars[i]);
            }
        }

        return result.toString();
    }
}
