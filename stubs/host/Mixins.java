// Stand-in for the Mixin runtime: applies the mod's mixin config as classes load, as far as running code needs it: each @Invoker/@Accessor static method of a mixin interface is rewritten to reach its target's (private) member, and each instance @Accessor is implemented by its target.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.classfile.AccessFlags;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationElement;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.AttributedElement;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.FieldElement;
import java.lang.classfile.FieldModel;
import java.lang.classfile.Interfaces;
import java.lang.classfile.MethodModel;
import java.lang.classfile.TypeKind;
import java.lang.classfile.attribute.CodeAttribute;
import java.lang.classfile.constantpool.ClassEntry;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.DirectMethodHandleDesc;
import java.lang.constant.DynamicCallSiteDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessFlag;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.jspecify.annotations.Nullable;

/**
 * The Mixin part of the host. {@link #apply(String)} reads a mixin config ({@code package} plus the class names
 * under {@code mixins}, {@code client} and {@code server}), attaches a java agent (byte-buddy-agent) and registers
 * a class file transformer for those classes. For a mixin interface the transformer rewrites each static method
 * marked {@code @Invoker} or {@code @Accessor} into one {@code invokedynamic} whose bootstrap,
 * {@link #link}, finds the member of the {@code @Mixin} target with a private lookup: a static method or a
 * constructor ({@code "<init>"}) for an invoker, a static field getter (no arguments) or setter (one argument,
 * void) for an accessor. A mixin interface with instance {@code @Accessor} methods is implemented by its target
 * as the target loads: the target gets the interface and one method for each, which reads or writes the target's
 * field ({@code @Mutable} makes that field non-final, so that it can be set).
 *
 * <p>Not applied: {@code @Inject} (PlayerModelMixin adds arm poses to the player model's setupAnim, which only
 * runs while drawing, and nothing draws here) and instance invokers (the mod has none).
 */
public final class Mixins {
    private static final int INVOKE = 0;
    private static final int GET = 1;
    private static final int SET = 2;
    private static final ClassDesc INVOKER = ClassDesc.of("org.spongepowered.asm.mixin.gen.Invoker");
    private static final ClassDesc ACCESSOR = ClassDesc.of("org.spongepowered.asm.mixin.gen.Accessor");
    private static final ClassDesc MIXIN = ClassDesc.of("org.spongepowered.asm.mixin.Mixin");
    private static final ClassDesc MUTABLE = ClassDesc.of("org.spongepowered.asm.mixin.Mutable");
    private static final DirectMethodHandleDesc BOOTSTRAP = ConstantDescs.ofCallsiteBootstrap(
            ClassDesc.of(Mixins.class.getName()), "link", ConstantDescs.CD_CallSite,
            ConstantDescs.CD_String, ConstantDescs.CD_String, ConstantDescs.CD_int);

    private static final Set<String> APPLIED = new HashSet<>();
    private static final List<String> REWRITTEN = new ArrayList<>();
    private static final List<String> FAILURES = new ArrayList<>();
    private static @Nullable Instrumentation instrumentation;

    private Mixins() {
    }

    /**
     * Applies a mixin config from the classpath (once per config). Classes named there that are already loaded
     * are retransformed; the others are rewritten when they load. The targets of instance accessors must load after
     * this (a loaded class cannot take an interface).
     */
    public static synchronized void apply(String config) {
        if (!APPLIED.add(config)) return;
        Set<String> internalNames = new HashSet<>();
        Map<String, List<ClassModel>> targets = new HashMap<>();
        for (String name : mixinClasses(config)) {
            internalNames.add(name.replace('.', '/'));
            ClassModel mixin = ClassFile.of().parse(classBytes(name));
            String target = target(mixin);
            if (target != null && !accessors(mixin).isEmpty()) {
                targets.computeIfAbsent(target.replace('.', '/'), t -> new ArrayList<>()).add(mixin);
            }
        }
        internalNames.addAll(targets.keySet());
        if (instrumentation == null) instrumentation = ByteBuddyAgent.install();
        instrumentation.addTransformer(new Transformer(internalNames, targets), true);
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (internalNames.contains(loaded.getName().replace('.', '/'))) {
                try {
                    instrumentation.retransformClasses(loaded);
                } catch (Exception e) {
                    FAILURES.add(loaded.getName() + ": " + e);
                }
            }
        }
    }

    /** The fully qualified names of the mixins a config lists. */
    public static List<String> mixinClasses(String config) {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(config)) {
            if (in == null) throw new IllegalStateException("mixin config " + config + " is not on the classpath");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String pkg = json.get("package").getAsString();
            List<String> out = new ArrayList<>();
            for (String side : List.of("mixins", "client", "server")) {
                JsonArray names = json.has(side) ? json.getAsJsonArray(side) : new JsonArray();
                for (JsonElement name : names) out.add(pkg + "." + name.getAsString());
            }
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read mixin config " + config, e);
        }
    }

    /** A class's bytes from the classpath, read without loading it. */
    private static byte[] classBytes(String name) {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new IllegalStateException("mixin " + name + " is not on the classpath");
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read mixin " + name, e);
        }
    }

    /** The interface methods rewritten so far ("Class.method"). */
    public static synchronized List<String> rewritten() {
        return List.copyOf(REWRITTEN);
    }

    /** Rewrites that failed (a transformer's exception would otherwise vanish inside the JVM). */
    public static synchronized List<String> failures() {
        return List.copyOf(FAILURES);
    }

    /** Links one rewritten method to its target member. */
    public static CallSite link(MethodHandles.Lookup caller, String name, MethodType type, String owner,
            String member, int kind) throws ReflectiveOperationException {
        Class<?> target = Class.forName(owner, true, caller.lookupClass().getClassLoader());
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(target, MethodHandles.lookup());
        MethodHandle handle = switch (kind) {
            case INVOKE -> member.equals("<init>")
                    ? lookup.findConstructor(target, type.changeReturnType(void.class))
                    : lookup.findStatic(target, member, type);
            case GET -> lookup.findStaticGetter(target, member, type.returnType());
            case SET -> lookup.findStaticSetter(target, member, type.parameterType(0));
            default -> throw new IllegalArgumentException("kind " + kind);
        };
        return new ConstantCallSite(handle.asType(type));
    }

    private static final class Transformer implements ClassFileTransformer {
        private final Set<String> names;
        private final Map<String, List<ClassModel>> targets;

        Transformer(Set<String> names, Map<String, List<ClassModel>> targets) {
            this.names = names;
            this.targets = targets;
        }

        @Override
        public byte @Nullable [] transform(ClassLoader loader, String className, Class<?> redefined,
                ProtectionDomain domain, byte[] bytes) {
            if (className == null || !names.contains(className)) return null;
            try {
                return targets.containsKey(className) ? implement(bytes, targets.get(className)) : rewrite(bytes);
            } catch (RuntimeException | Error e) {
                synchronized (Mixins.class) {
                    FAILURES.add(className + ": " + e);
                }
                return null;
            }
        }
    }

    /** The class with its static invokers/accessors rewritten, or null when it has none. */
    private static byte @Nullable [] rewrite(byte[] bytes) {
        ClassFile files = ClassFile.of();
        ClassModel model = files.parse(bytes);
        String owner = target(model);
        if (owner == null) return null;
        boolean[] changed = new boolean[1];
        ClassTransform transform = (builder, element) -> {
            if (element instanceof MethodModel method && method.flags().has(AccessFlag.STATIC)
                    && linkOf(method) != null) {
                String[] link = linkOf(method);
                String mixinName = model.thisClass().asInternalName().replace('/', '.');
                builder.withMethod(method.methodName(), method.methodType(), method.flags().flagsMask(), mb -> {
                    for (var part : method) {
                        if (!(part instanceof CodeAttribute)) mb.with(part);
                    }
                    MethodTypeDesc type = method.methodTypeSymbol();
                    mb.withCode(code -> {
                        int slot = 0;
                        for (ClassDesc param : type.parameterList()) {
                            TypeKind kind = TypeKind.from(param);
                            code.loadLocal(kind, slot);
                            slot += kind.slotSize();
                        }
                        code.invokedynamic(DynamicCallSiteDesc.of(BOOTSTRAP, method.methodName().stringValue(),
                                type, owner, link[0], Integer.parseInt(link[1])));
                        code.return_(TypeKind.from(type.returnType()));
                    });
                });
                synchronized (Mixins.class) {
                    REWRITTEN.add(mixinName + "." + method.methodName().stringValue());
                }
                changed[0] = true;
            } else {
                builder.with(element);
            }
        };
        byte[] out = files.transformClass(model, transform);
        return changed[0] ? out : null;
    }

    /** The target class's binary name of a mixin, or null when it is not one. */
    private static @Nullable String target(ClassModel model) {
        Optional<Annotation> mixin = annotation(model, MIXIN);
        if (mixin.isEmpty()) return null;
        String target = null;
        for (AnnotationElement e : mixin.get().elements()) {
            if (e.name().stringValue().equals("value") && e.value() instanceof AnnotationValue.OfArray array
                    && !array.values().isEmpty() && array.values().getFirst() instanceof AnnotationValue.OfClass c) {
                target = binaryName(c.classSymbol());
            }
        }
        return target;
    }

    /** The instance @Accessor methods of a mixin interface. */
    private static List<MethodModel> accessors(ClassModel mixin) {
        List<MethodModel> out = new ArrayList<>();
        for (MethodModel method : mixin.methods()) {
            if (!method.flags().has(AccessFlag.STATIC) && annotation(method, ACCESSOR).isPresent()) out.add(method);
        }
        return out;
    }

    /**
     * The target class implementing its mixins' instance accessors: each mixin interface is added to its interfaces,
     * each accessor becomes a method that gets or sets the named field, and the fields of {@code @Mutable} setters
     * lose their {@code final}.
     */
    private static byte[] implement(byte[] bytes, List<ClassModel> mixins) {
        ClassFile files = ClassFile.of();
        ClassModel model = files.parse(bytes);
        ClassDesc self = model.thisClass().asSymbol();
        List<ClassDesc> interfaces = new ArrayList<>();
        for (ClassEntry e : model.interfaces()) interfaces.add(e.asSymbol());
        Set<String> mutable = new HashSet<>();
        for (ClassModel mixin : mixins) {
            interfaces.add(mixin.thisClass().asSymbol());
            for (MethodModel method : accessors(mixin)) {
                if (annotation(method, MUTABLE).isPresent()) mutable.add(linkOf(method)[0]);
            }
        }
        ClassTransform transform = (builder, element) -> {
            if (element instanceof FieldModel field && mutable.contains(field.fieldName().stringValue())) {
                builder.withField(field.fieldName(), field.fieldType(), fb -> {
                    for (FieldElement part : field) {
                        if (!(part instanceof AccessFlags)) fb.with(part);
                    }
                    fb.withFlags(field.flags().flagsMask() & ~ClassFile.ACC_FINAL);
                });
            } else if (!(element instanceof Interfaces)) {
                builder.with(element);
            }
        };
        return files.transformClass(model, transform.andThen(ClassTransform.endHandler(builder -> {
            builder.withInterfaceSymbols(interfaces);
            for (ClassModel mixin : mixins) {
                for (MethodModel method : accessors(mixin)) {
                    String field = linkOf(method)[0];
                    MethodTypeDesc type = method.methodTypeSymbol();
                    boolean get = type.parameterCount() == 0;
                    ClassDesc fieldType = get ? type.returnType() : type.parameterType(0);
                    builder.withMethodBody(method.methodName().stringValue(), type, ClassFile.ACC_PUBLIC, code -> {
                        code.aload(0);
                        if (get) {
                            code.getfield(self, field, fieldType);
                            code.return_(TypeKind.from(fieldType));
                        } else {
                            code.loadLocal(TypeKind.from(fieldType), 1);
                            code.putfield(self, field, fieldType);
                            code.return_();
                        }
                    });
                    synchronized (Mixins.class) {
                        REWRITTEN.add(binaryName(self) + "." + method.methodName().stringValue());
                    }
                }
            }
        })));
    }

    /** {member name, kind} for an @Invoker/@Accessor method, or null. */
    private static String @Nullable [] linkOf(MethodModel method) {
        MethodTypeDesc type = method.methodTypeSymbol();
        Optional<Annotation> invoker = annotation(method, INVOKER);
        if (invoker.isPresent()) {
            return new String[] {memberName(invoker.get(), method, "call", "invoke"), String.valueOf(INVOKE)};
        }
        Optional<Annotation> accessor = annotation(method, ACCESSOR);
        if (accessor.isPresent()) {
            int kind = type.parameterCount() == 0 ? GET : SET;
            return new String[] {memberName(accessor.get(), method, "get", "is", "set"), String.valueOf(kind)};
        }
        return null;
    }

    /** The annotation's value, or the method's name without its mod prefix ("x$") and verb, decapitalised. */
    private static String memberName(Annotation annotation, MethodModel method, String... verbs) {
        for (AnnotationElement e : annotation.elements()) {
            if (e.name().stringValue().equals("value") && e.value() instanceof AnnotationValue.OfString s
                    && !s.stringValue().isEmpty()) {
                return s.stringValue();
            }
        }
        String name = method.methodName().stringValue();
        name = name.substring(name.indexOf('$') + 1);
        for (String verb : verbs) {
            if (name.length() > verb.length() && name.startsWith(verb)
                    && Character.isUpperCase(name.charAt(verb.length()))) {
                name = name.substring(verb.length());
                break;
            }
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static Optional<Annotation> annotation(AttributedElement element, ClassDesc type) {
        List<Annotation> all = new ArrayList<>();
        element.findAttribute(Attributes.runtimeVisibleAnnotations()).ifPresent(a -> all.addAll(a.annotations()));
        element.findAttribute(Attributes.runtimeInvisibleAnnotations()).ifPresent(a -> all.addAll(a.annotations()));
        for (Annotation a : all) {
            if (a.classSymbol().equals(type)) return Optional.of(a);
        }
        return Optional.empty();
    }

    private static String binaryName(ClassDesc desc) {
        String d = desc.descriptorString();
        return d.substring(1, d.length() - 1).replace('/', '.');
    }
}
