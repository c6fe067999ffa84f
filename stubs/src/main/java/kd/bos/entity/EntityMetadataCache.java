/*
 * Stand-in for the host platform (kd.bos): entity types read from plain schema files on the class path,
 * entity/<number>.entity, one field a line: "<field> <kind> [<target>|<scale>] [must] [display name]".
 * Not the platform's code.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::load);
    }

    /** A type of the entity that holds only the named properties (and the id). */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> propertyNames) {
        MainEntityType full = getDataEntityType(entityNumber);
        MainEntityType sub = new MainEntityType(entityNumber);
        sub.setDisplayName(full.getDisplayName().getLocaleValue());
        for (String name : propertyNames) {
            DynamicProperty property = full.getProperty(name);
            if (property != null) {
                sub.addProperty(property);
            }
        }
        return sub;
    }

    private static MainEntityType load(String entityNumber) {
        MainEntityType type = new MainEntityType(entityNumber);
        String path = "entity/" + entityNumber + ".entity";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                System.err.println("[stand-in] no schema file " + path + ": entity has only an id");
                return type;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("@name")) {
                    type.setDisplayName(line.substring(5).trim());
                    continue;
                }
                addField(type, line.split("\\s+"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return type;
    }

    private static void addField(MainEntityType type, String[] tokens) {
        String name = tokens[0];
        String kind = tokens[1];
        int next = 2;
        String arg = null;
        if ("ref".equals(kind) || "mulref".equals(kind) || "decimal".equals(kind)) {
            arg = tokens[next++];
        }
        boolean must = next < tokens.length && "must".equals(tokens[next]);
        if (must) {
            next++;
        }
        String display = String.join(" ", Arrays.copyOfRange(tokens, Math.min(next, tokens.length), tokens.length));
        DynamicObjectType owner = type;
        int dot = name.indexOf('.');
        if (dot > 0) {
            owner = ((EntryProp) type.getProperty(name.substring(0, dot))).getItemType();
            name = name.substring(dot + 1);
        }
        DynamicProperty property;
        switch (kind) {
            case "mltext":
                property = new MuliLangTextProp(name, must, display);
                break;
            case "decimal":
                property = new DecimalProp(name, Integer.parseInt(arg), must, display);
                break;
            case "ref":
                property = new BasedataProp(name, arg, must, display);
                break;
            case "mulref":
                property = new MulBasedataProp(name, arg, must, display);
                break;
            case "entry":
                property = new EntryProp(name, must, display);
                break;
            case "text":
            case "long":
            case "int":
            case "date":
            case "boolean":
                property = new FieldProp(name, kind, must, display);
                break;
            default:
                throw new IllegalArgumentException("unknown field kind " + kind + " in " + type.getName());
        }
        owner.addProperty(property);
    }
}
