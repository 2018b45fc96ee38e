/*
 * Reads one class with ASM and finds the methods that the manifest names, either on the class
 * itself or on an interface it implements directly. Each match is split in two. The body is
 * renamed with the manifest's suffix and made private. A new method with the original name, access
 * and descriptor calls the static hook with this and the arguments, then calls the renamed body
 * through invokespecial and returns its value. One record line per rewrite is appended to the
 * caller's list, which the rules task later turns into keep rules.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective.MethodDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites one class as the manifest's directives say. A matched method keeps its body under its
 * name plus the method suffix (made private), and under its own name calls the hook with the
 * receiver and the arguments, then runs the renamed body and returns its result.
 */
final class ClassSwazzler {

  /**
   * Static methods have no receiver to pass to the hook; abstract and native methods have no body
   * to move.
   */
  private static final int NOT_SWAZZLED = Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE;

  private ClassSwazzler() {
  }

  /**
   * Returns the given bytes when nothing matched, else the rewritten class; adds a record line
   * "class method descriptor hookOwner#hookNameHookDescriptor" per swazzled method.
   */
  static byte[] swazzle(byte[] bytes, SwazzleManifest manifest, List<String> record) {
    ClassReader reader = new ClassReader(bytes);
    Map<String, String[]> targets = new HashMap<>();
    // Interfaces are never rewritten. Only the class's own direct interfaces are checked, not
    // those of its superclasses.
    if ((reader.getAccess() & Opcodes.ACC_INTERFACE) == 0) {
      // Class directives go in first and interface directives after. When both name the same name
      // and descriptor, the interface's hook replaces the class's.
      addTargets(targets, manifest.getClasses().get(binaryName(reader.getClassName())), reader.getClassName());
      for (String iface : reader.getInterfaces()) {
        addTargets(targets, manifest.getInterfaces().get(binaryName(iface)), iface);
      }
    }
    if (targets.isEmpty()) {
      // Returning the input array keeps an unmatched class byte for byte the same.
      return bytes;
    }
    ClassNode node = new ClassNode();
    reader.accept(node, 0);
    Set<String> present = new HashSet<>();
    // Every existing name and descriptor pair. It is used to skip a method whose renamed form
    // already exists, for example in a class that was swazzled before, so the method is not
    // wrapped twice.
    node.methods.forEach(method -> present.add(method.name + method.desc));
    boolean changed = false;
    // Iterates over a copy because wrappers are added to node.methods inside the loop.
    for (MethodNode method : new ArrayList<>(node.methods)) {
      String[] target = targets.get(method.name + method.desc);
      String renamed = method.name + manifest.getMethodSuffix();
      if (target == null || (method.access & NOT_SWAZZLED) != 0 || present.contains(renamed + method.desc)) {
        continue;
      }
      Type[] args = Type.getArgumentTypes(method.desc);
      // The receiver is the class for a class directive and the interface for an interface
      // directive. For (Landroid/os/Bundle;)V on com/a/Main, the hook descriptor becomes
      // (Lcom/a/Main;Landroid/os/Bundle;)V.
      Type[] hookArgs = new Type[args.length + 1];
      hookArgs[0] = Type.getObjectType(target[2]);
      System.arraycopy(args, 0, hookArgs, 1, args.length);
      // The hook returns void, so it can observe the call but cannot change the result.
      Method hook = new Method(target[1], Type.VOID_TYPE, hookArgs);

      // Copies the access, generic signature and throws clause, so callers see the same method as
      // before.
      MethodNode wrapper = new MethodNode(method.access, method.name, method.desc, method.signature,
          method.exceptions.toArray(new String[0]));
      GeneratorAdapter code = new GeneratorAdapter(wrapper, method.access, method.name, method.desc);
      code.visitCode();
      // The stack holds this and then each argument, which become the static hook's parameters in
      // that order.
      code.loadThis();
      code.loadArgs();
      // Hook owners in the manifest are dotted names; the call needs the slash-separated internal
      // form.
      code.invokeStatic(Type.getObjectType(target[0].replace('.', '/')), hook);
      code.loadThis();
      code.loadArgs();
      // invokespecial calls this class's private renamed body directly, with no virtual dispatch,
      // so a subclass override cannot get in between.
      code.visitMethodInsn(Opcodes.INVOKESPECIAL, node.name, renamed, method.desc, false);
      // Returns the body's value with the opcode that matches its return type, or a plain return
      // for void.
      code.returnValue();
      // The max stack and locals written here are recomputed by the COMPUTE_MAXS writer below.
      code.endMethod();

      method.name = renamed;
      // Public and protected are cleared and private is set; other flags such as final or
      // synchronized stay.
      method.access = (method.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
      node.methods.add(wrapper);
      // Dotted class name, original method name, descriptor and owner#hookDescriptor: the four
      // space-separated fields that the rules task splits.
      record.add(String.join(" ", binaryName(node.name), wrapper.name, method.desc,
          target[0] + "#" + hook.getName() + hook.getDescriptor()));
      changed = true;
    }
    // Targets matched, but every method was skipped, so the original bytes are returned.
    if (!changed) {
      return bytes;
    }
    // Frames are kept as they were read; the wrappers have no branches, so they need no frames.
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    node.accept(writer);
    return writer.toByteArray();
  }

  /** Maps name + descriptor to {hookOwner, hookName, receiverInternalName}. */
  private static void addTargets(Map<String, String[]> targets, ClassDirective directive, String receiver) {
    if (directive != null) {
      for (MethodDirective method : directive.getMethods()) {
        // A later directive with the same name and descriptor overwrites an earlier one.
        targets.put(method.getName() + method.getDescriptor(),
            new String[] {method.getHookOwner(), method.getHookName(), receiver});
      }
    }
  }

  static String binaryName(String internalName) {
    // Turns com/a/Main into com.a.Main, the form by which the manifest and the class skip list are
    // keyed.
    return internalName.replace('/', '.');
  }
}
