/*
 * Stamps top-level, non-interface classes during compilation with a public static synthetic int
 * field whose name is a fixed key followed by the current time in milliseconds. It later reads
 * that time back from a loaded class by reflection. The field's value is 0; the time lives only in
 * the name.
 */
package io.toro.martini;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.InnerClassNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.SourceUnit;
import org.objectweb.asm.Opcodes;

public class ClassTimestampAdder extends CompilationUnit.PrimaryClassNodeOperation implements Opcodes {


    /**
     * The operation holds no state, so this one shared instance can be reused.
     */
    public static final ClassTimestampAdder INSTANCE = new ClassTimestampAdder();

    public static final String TIMESTAMP_KEY = "$TORO_martini_timestamp__";

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) throws CompilationFailedException {
        //ignore interface
        if ((classNode.getModifiers()&ACC_INTERFACE)>0) {
            return;
        }
        // Inner classes get no field of their own; only the outer class is stamped.
        if (!(classNode instanceof InnerClassNode)) {
            addTimeStamp(classNode);
        }
    }

    private void addTimeStamp(final ClassNode node){

        // is it already added? The field name is the key followed by the time.
        if (node.getFields().stream().anyMatch(field -> field.getName().startsWith(TIMESTAMP_KEY))) {
            return;
        }
        // The name carries the time: the key followed by 42 encodes time 42. A repeat call on the
        // same node keeps the first stamp, and getTimestamp never reads the int value.
        final FieldNode timestamp = new FieldNode(TIMESTAMP_KEY+System.currentTimeMillis(), ACC_STATIC|ACC_PUBLIC|ACC_SYNTHETIC, ClassHelper.int_TYPE, node, new ConstantExpression(0));
        timestamp.setSynthetic(true);
        node.addField(timestamp);
    }

    /**
     * Scans public fields, inherited ones included, for a static field whose name starts with the
     * key, and decodes the rest of the name. A suffix that fails to parse is skipped and the
     * search continues. Long.MIN_VALUE means no usable stamp was found.
     */
    public static long getTimestamp(final Class clazz) {
        final Field[] fields = clazz.getFields();
        for (int i=0; i!=fields.length; i++) {
            if (Modifier.isStatic(fields[i].getModifiers())) {
                final String fieldName = fields[i].getName();
                if (fieldName.startsWith(TIMESTAMP_KEY)) {
                    try {
                        return Long.decode(fieldName.substring(TIMESTAMP_KEY.length()));
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                }
            }
        }
        return Long.MIN_VALUE;
    }
}
