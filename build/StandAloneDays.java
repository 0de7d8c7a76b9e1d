// Build step: the host JVM's java.text.SimpleDateFormat, made to take Android's stand-alone day letter 'c'.
// Android's SimpleDateFormat (ICU) reads "ccc" as "Mon" and "cccc" as "Monday"; the JDK's rejects 'c', and
// Robolectric can't shadow java.*. This copies the running JDK's own SimpleDateFormat.class, adds asFormat
// below to it and has compile(String) run the pattern through it first; the start and the tests load the
// result with --patch-module java.base=<output folder>. The app's calls stay as they are.
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class StandAloneDays {
    private static final String HELPER = "standAloneDaysAsFormat";

    /** The pattern with each 'c' outside quoted text read as 'E' (the same English day names). */
    static String asFormat(String pattern) {
        StringBuilder out = new StringBuilder(pattern.length());
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            out.append(c == 'c' && !quoted ? 'E' : c);
        }
        return out.toString();
    }

    /** Argument: the folder to write java/text/SimpleDateFormat.class into. */
    public static void main(String[] args) throws Exception {
        ClassNode self = new ClassNode();
        try (InputStream in = StandAloneDays.class.getResourceAsStream("StandAloneDays.class")) {
            new ClassReader(in).accept(self, 0);
        }
        MethodNode helper = self.methods.stream().filter(m -> m.name.equals("asFormat")).findFirst().orElseThrow();
        helper.name = HELPER;
        helper.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC;

        ClassReader jdk;
        try (InputStream in = Object.class.getResourceAsStream("/java/text/SimpleDateFormat.class")) {
            jdk = new ClassReader(in);
        }
        ClassWriter writer = new ClassWriter(jdk, ClassWriter.COMPUTE_MAXS);
        jdk.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals("compile") || !desc.equals("(Ljava/lang/String;)[C")) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/text/SimpleDateFormat", HELPER,
                                "(Ljava/lang/String;)Ljava/lang/String;", false);
                        super.visitVarInsn(Opcodes.ASTORE, 1);
                    }
                };
            }

            @Override
            public void visitEnd() {
                helper.accept(cv);
                super.visitEnd();
            }
        }, 0);
        Path out = Path.of(args[0], "java", "text", "SimpleDateFormat.class");
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }
}
