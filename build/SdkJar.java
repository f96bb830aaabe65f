/*
 * Rewrites class files from an android-all jar with ASM, in a mode picked by the first argument.
 * The view mode reads every class entry, passes it through ViewVisitor with code, debug data and
 * frames skipped, and writes the stripped class to a new jar. The sdk mode loads classes from a
 * directory and overlays them on the jar's entries by entry name. It also rewrites nest attributes
 * so that a nested class among them joins the nest of its outer class from the jar, and it writes
 * everything out in the jar's original entry order.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.*;

import org.objectweb.asm.*;

/**
 * The build tool, run by Maven with ASM on its class path.
 *
 * <pre>
 * view IN.jar OUT.jar          the compile view of android-all, for javac only: every class
 *                              public and not final, InnerClasses entries public (anonymous and
 *                              local ones dropped with EnclosingMethod), private and synthetic
 *                              cleared on members, and a no-argument constructor and
 *                              protected void $$robo$init() added where a class lacks them;
 *                              method bodies are left out
 * sdk IN.jar OUT.jar CLASSES   android-all with each class of CLASSES added or put in place of
 *                              the entry of the same name; a class named Outer$... whose Outer
 *                              is a framework class gets NestHost Outer, and Outer lists it
 * </pre>
 */
public class SdkJar {

    public static void main(String[] args) throws IOException {
        // Arity is checked together with the mode, so a known mode with the wrong argument count
        // also falls through to the usage exception.
        if (args.length == 3 && args[0].equals("view")) {
            view(Path.of(args[1]), Path.of(args[2]));
        } else if (args.length == 4 && args[0].equals("sdk")) {
            sdk(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
        } else {
            throw new IllegalArgumentException("usage: view IN.jar OUT.jar | sdk IN.jar OUT.jar CLASSES");
        }
    }

    static void view(Path in, Path out) throws IOException {
        // OUT.jar must name a parent directory, because getParent returns null for a bare file
        // name.
        Files.createDirectories(out.getParent());
        try (ZipFile jar = new ZipFile(in.toFile());
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry entry : Collections.list(jar.entries())) {
                // Resources, manifests and directory entries are left out of the view jar, not
                // copied.
                if (!entry.getName().endsWith(".class")) continue;
                ClassReader reader = new ClassReader(jar.getInputStream(entry).readAllBytes());
                // Flags 0 make ASM compute neither frames nor max sizes; none are needed because
                // no method keeps a body.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ViewVisitor(writer), ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(writer.toByteArray());
                zip.closeEntry();
            }
        }
    }

    /**
     * Cleared from every field and method; other member flags such as final or static are kept.
     */
    static final int HIDDEN = Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;

    static class ViewVisitor extends ClassVisitor {
        /**
         * Per-class state is set while members are visited and read in visitEnd, so one
         * ViewVisitor serves exactly one class.
         */
        boolean isInterface, hasConstructor, hasInit;

        ViewVisitor(ClassVisitor next) {
            super(Opcodes.ASM9, next);
        }

        /**
         * Strips private, protected and final and sets public. Example: private static final
         * (0x0002|0x0008|0x0010) becomes 0x0008|0x0001, which is public static.
         */
        static int open(int access) {
            return (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_FINAL)) | Opcodes.ACC_PUBLIC;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // Recorded before the flags are widened, so that interfaces get neither added method
            // in visitEnd.
            isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
            super.visit(version, open(access), name, signature, superName, interfaces);
        }

        /**
         * Left empty so no EnclosingMethod attribute reaches the writer.
         */
        @Override
        public void visitOuterClass(String owner, String name, String descriptor) {
        }

        @Override
        public void visitInnerClass(String name, String outerName, String innerName, int access) {
            // Anonymous classes have a null innerName and local classes a null outerName, so only
            // member classes keep their entry, with widened access.
            if (outerName != null && innerName != null) super.visitInnerClass(name, outerName, innerName, open(access));
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            return super.visitField(access & ~HIDDEN, name, descriptor, signature, value);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // Only the no-argument form counts, so a class with only other constructors still gets
            // a public ()V one added.
            hasConstructor |= name.equals("<init>") && descriptor.equals("()V");
            hasInit |= name.equals("$$robo$init") && descriptor.equals("()V");
            return super.visitMethod(access & ~HIDDEN, name, descriptor, signature, exceptions);
        }

        @Override
        public void visitEnd() {
            // The added methods are declared without code, which matches the rest of the view,
            // where every body was skipped.
            if (!isInterface && !hasConstructor) super.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null).visitEnd();
            if (!isInterface && !hasInit) super.visitMethod(Opcodes.ACC_PROTECTED, "$$robo$init", "()V", null, null).visitEnd();
            super.visitEnd();
        }
    }

    static void sdk(Path in, Path out, Path classes) throws IOException {
        // Keys are paths relative to CLASSES with '/' separators, so they compare equal to zip
        // entry names; the TreeMap keeps them sorted.
        Map<String, byte[]> ours = new TreeMap<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ours.put(classes.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
            }
        }
        // Insertion order keeps the input jar's entry order in the output; directory entries are
        // not carried over.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile jar = new ZipFile(in.toFile())) {
            for (ZipEntry entry : Collections.list(jar.entries())) {
                if (!entry.isDirectory()) entries.put(entry.getName(), jar.getInputStream(entry).readAllBytes());
            }
        }
        // host entry name -> names of our classes that join its nest
        Map<String, List<String>> nests = new TreeMap<>();
        for (String entry : ours.keySet()) {
            String name = entry.substring(0, entry.length() - ".class".length());
            // The first '$' after the last '/' marks the outermost class. Example:
            // android/app/SharedPreferencesImpl$1 is cut at its '$', giving host
            // android/app/SharedPreferencesImpl.class, and a$b/C$D$E would give a$b/C.
            int cut = name.indexOf('$', name.lastIndexOf('/') + 1);
            // A class with no '$' in its simple name takes no part in any nest change.
            if (cut < 0) continue;
            String host = name.substring(0, cut) + ".class";
            // The change applies only when the outer class comes from the jar and is not itself
            // replaced; a replaced outer is taken as is, and an outer found nowhere leaves the
            // class untouched.
            if (!ours.containsKey(host) && entries.containsKey(host)) {
                nests.computeIfAbsent(host, h -> new ArrayList<>()).add(name);
                // Replacing the value of a key that is already present is not a structural change
                // to the TreeMap, so the keySet iteration keeps going.
                ours.put(entry, setHost(ours.get(entry), name.substring(0, cut)));
            }
        }
        // Replaced entries keep their original position in the LinkedHashMap, and classes new to
        // the jar are appended in sorted order.
        entries.putAll(ours);
        for (Map.Entry<String, List<String>> nest : nests.entrySet()) {
            // This runs after putAll, and a host is never one of the directory classes, so it
            // edits the jar's own bytes for the host.
            entries.put(nest.getKey(), addMembers(entries.get(nest.getKey()), nest.getValue()));
        }
        Files.createDirectories(out.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
    }

    /** Our class in its outer framework class's nest: NestHost set, its own NestMembers dropped. */
    static byte[] setHost(byte[] bytes, String host) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                super.visit(version, access, name, signature, superName, interfaces);
                // Emitted straight after visit, which is where the NestHost falls in ASM's visit
                // order.
                super.visitNestHost(host);
            }

            @Override
            public void visitNestHost(String nestHost) {
            }

            @Override
            public void visitNestMember(String nestMember) {
            }
        }, 0);
        return writer.toByteArray();
    }

    /** The framework class that hosts our classes: they join its NestMembers. */
    static byte[] addMembers(byte[] bytes, List<String> members) {
        ClassWriter writer = new ClassWriter(0);
        // A set, so a name listed twice is added once; names already in the host's NestMembers are
        // removed as they are read.
        Set<String> added = new LinkedHashSet<>(members);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitNestMember(String nestMember) {
                added.remove(nestMember);
                super.visitNestMember(nestMember);
            }

            @Override
            public void visitEnd() {
                // Only names the host did not already list are appended, after its existing
                // members.
                added.forEach(super::visitNestMember);
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
