import com.sun.source.tree.*;
import com.sun.source.util.*;
import javax.tools.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * The mechanical half of joining the parts: GameCanvas.java with every other part's methods,
 * blocks and constructor added before its closing brace, and the imports of all parts.
 * Field declarations of the parts are left out (they are GameCanvas.java's own lines by then).
 *   java merge/Join.java OUT_FILE     writes the joined class, and OUT_FILE.lines, which maps each
 *                                     line of it to PART:LINE
 *   java merge/Join.java check        joins into /tmp/join, compiles it with the other classes
 *                                     and prints each error at its PART:LINE
 */
public class Join {
    static final Path SRC = Paths.get("src/main/java");

    public static void main(String[] a) throws Exception {
        if (a[0].equals("check")) { check(); return; }
        if (a[0].equals("write")) {
            Path tmp = Paths.get("/tmp/GameCanvas.joined.java");
            join(tmp);
            Files.copy(tmp, SRC.resolve("GameCanvas.java"), StandardCopyOption.REPLACE_EXISTING);
            for (Path p : parts()) Files.delete(p);
            return;
        }
        join(Paths.get(a[0]));
    }

    static List<Path> parts() throws IOException {
        List<Path> r = new ArrayList<>();
        try (DirectoryStream<Path> d = Files.newDirectoryStream(SRC, "*.java")) {
            for (Path p : d) {
                String n = p.getFileName().toString();
                if (n.matches("GameCanvas\\.\\d+\\.java|MainCanvas\\.java")) r.add(p);
            }
        }
        r.sort(Comparator.comparing(p -> {
            String n = p.getFileName().toString();
            return n.startsWith("Main") ? 1000 : Integer.parseInt(n.replaceAll("\\D", ""));
        }));
        return r;
    }

    static Map<String, List<String>> fieldComments = new HashMap<>();

    static void join(Path out) throws Exception {
        Path base = SRC.resolve("GameCanvas.java");
        String baseText = new String(Files.readAllBytes(base), "UTF-8");
        TreeSet<String> imports = new TreeSet<>();
        StringBuilder body = new StringBuilder();
        List<String> map = new ArrayList<>();
        for (Path p : parts()) {
            String text = new String(Files.readAllBytes(p), "UTF-8");
            JavacTask t = parse(p, text);
            CompilationUnitTree cu = t.parse().iterator().next();
            SourcePositions pos = Trees.instance(t).getSourcePositions();
            for (ImportTree i : cu.getImports()) imports.add("import " + i.getQualifiedIdentifier() + ";");
            ClassTree cls = (ClassTree) cu.getTypeDecls().get(0);
            long prevEnd = text.indexOf('{', (int) pos.getStartPosition(cu, cls)) + 1;
            for (Tree m : cls.getMembers()) {
                long start = pos.getStartPosition(cu, m), end = pos.getEndPosition(cu, m);
                if (m instanceof VariableTree) {
                    // A comment above a field declaration moves to GameCanvas.java's declaration.
                    if (start > prevEnd) {
                        String gap = text.substring((int) prevEnd, (int) start);
                        int c = gap.indexOf("/");
                        if (c >= 0 && (gap.startsWith("//", c) || gap.startsWith("/*", c))) {
                            String comment = gap.substring(gap.lastIndexOf('\n', c) + 1).replaceAll("\\s+$", "");
                            String name = ((VariableTree) m).getName().toString();
                            List<String> l = fieldComments.computeIfAbsent(name, k -> new ArrayList<>());
                            if (!l.contains(comment)) l.add(comment);
                        }
                    }
                    prevEnd = Math.max(prevEnd, end + 1);
                    continue;
                }
                // Take the comments above the member too: from the line after the previous member.
                int from = text.indexOf('\n', (int) prevEnd - 1) + 1;
                if (from <= 0 || from > start) from = (int) start;
                int to = text.indexOf('\n', (int) end);
                if (to < 0) to = text.length();
                String chunk = text.substring(from, to);
                int line = lineOf(text, from);
                body.append('\n');
                map.add("-");
                for (String l : chunk.split("\n", -1)) {
                    body.append(l).append('\n');
                    map.add(p.getFileName() + ":" + line++);
                }
                prevEnd = to;
            }
        }
        // Imports: GameCanvas.java's, then the parts' that it lacks.
        String[] baseLines = baseText.split("\n", -1);
        StringBuilder res = new StringBuilder();
        List<String> resMap = new ArrayList<>();
        int close = baseText.lastIndexOf('}');
        int closeLine = lineOf(baseText, close);
        int lastImport = 0;
        for (int i = 0; i < baseLines.length; i++) if (baseLines[i].startsWith("import ")) { imports.remove(baseLines[i].trim()); lastImport = i + 1; }
        Map<Integer, String> fieldAt = new HashMap<>();
        JavacTask bt = parse(base, baseText);
        CompilationUnitTree bcu = bt.parse().iterator().next();
        SourcePositions bpos = Trees.instance(bt).getSourcePositions();
        for (Tree m : ((ClassTree) bcu.getTypeDecls().get(0)).getMembers())
            if (m instanceof VariableTree) fieldAt.put(lineOf(baseText, (int) bpos.getStartPosition(bcu, m)), ((VariableTree) m).getName().toString());
        for (int i = 0; i < baseLines.length; i++) {
            int line = i + 1;
            if (line == closeLine) {
                String before = baseLines[i].substring(0, baseLines[i].lastIndexOf('}'));
                if (!before.trim().isEmpty()) { res.append(before).append('\n'); resMap.add("GameCanvas.java:" + line); }
                String b = body.toString();
                res.append(b);
                resMap.addAll(map);
                res.append("}\n");
                resMap.add("GameCanvas.java:" + line);
                continue;
            }
            if (i >= closeLine) break;
            String field = fieldAt.get(line);
            if (field != null && fieldComments.containsKey(field)) {
                String above = i > 0 ? baseLines[i - 1].trim() : "";
                for (String c : fieldComments.get(field)) {
                    if (baseText.contains(c.trim())) continue;
                    for (String cl : c.split("\n")) { res.append(cl).append('\n'); resMap.add("-"); }
                }
            }
            res.append(baseLines[i]).append('\n');
            resMap.add("GameCanvas.java:" + line);
            if (line == lastImport) for (String im : imports) { res.append(im).append('\n'); resMap.add("-"); }
        }
        Files.write(out, res.toString().getBytes("UTF-8"));
        Files.write(Paths.get(out + ".lines"), resMap);
    }

    static int lineOf(String text, int offset) {
        int n = 1;
        for (int i = 0; i < offset && i < text.length(); i++) if (text.charAt(i) == '\n') n++;
        return n;
    }

    static JavacTask parse(Path p, String text) {
        JavaCompiler c = ToolProvider.getSystemJavaCompiler();
        JavaFileObject fo = new SimpleJavaFileObject(p.toUri(), JavaFileObject.Kind.SOURCE) {
            public CharSequence getCharContent(boolean b) { return text; }
        };
        return (JavacTask) c.getTask(null, null, d -> { }, null, null, Collections.singletonList(fo));
    }

    static void check() throws Exception {
        Path dir = Paths.get("/tmp/join");
        Files.createDirectories(dir);
        Path out = dir.resolve("GameCanvas.java");
        join(out);
        List<String> lines = Files.readAllLines(Paths.get(out + ".lines"));
        List<String> files = new ArrayList<>();
        files.add(out.toString());
        try (DirectoryStream<Path> d = Files.newDirectoryStream(SRC, "*.java")) {
            for (Path p : d) if (!p.getFileName().toString().matches("GameCanvas.*|MainCanvas\\.java")) files.add(p.toString());
        }
        Files.walk(Paths.get("stubs")).filter(p -> p.toString().endsWith(".java")).forEach(p -> files.add(p.toString()));
        List<String> cmd = new ArrayList<>(Arrays.asList("javac", "-nowarn", "-Xmaxerrs", "100000", "--release", "8",
                "-cp", "target/dependency/microemulator.jar", "-d", dir.resolve("classes").toString()));
        cmd.addAll(files);
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        String prefix = out.toString() + ":";
        for (String l; (l = r.readLine()) != null; ) {
            if (l.startsWith(prefix)) {
                String rest = l.substring(prefix.length());
                int c = rest.indexOf(':');
                int n = Integer.parseInt(rest.substring(0, c));
                l = lines.get(n - 1) + rest.substring(c);
            }
            System.out.println(l);
        }
        pr.waitFor();
    }
}
