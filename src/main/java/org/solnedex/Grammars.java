/*
 * Builds a JSGF grammar text from phrase strings and writes it to a file for the recognizer.
 */
package org.solnedex;

public interface Grammars{

    static class JsgfGrammar {
        public static String buildJsgf(String[] phones) {
            StringBuilder sb = new StringBuilder(2048);
            sb.append("#JSGF V1.0;\r\ngrammar allwords;\r\n");
            //少于3个词时允许前后出现填充音
            if (phones.length < 3) {
                // With fewer than three phrases, for example two, the public rule allows any
                // number of a, en or e fillers before and after.
                sb.append("\r\n<nz>=a|en|e;");
            }
            sb.append("\r\n<wh>=(");
            // Each phrase is wrapped as (phrase)*, so any phrase may repeat or be left out.
            for (int i = 0; i < phones.length; i++) {
                //支持重复
                sb.append("(").append(phones[i]).append(")*");
            }
            sb.append(");");
            if (phones.length < 3) {
                sb.append("\r\npublic <allwords>=(<nz>* <wh> <nz>*);\r\n");
            } else {
                sb.append("\r\npublic <allwords>=(<wh>);\r\n");
            }
            return sb.toString();
        }

        public static boolean matches(String[] arrayList, String path) {
            String grammar = buildJsgf(arrayList);
            // Returns FileUtil.writeFile's result; AsrDecoder treats false as grammar failure.
            return FileUtil.writeFile(grammar, path);
        }
    }
}
