/*
 * Describes a tool's id, description, permission names and typed arguments, and the record
 * constructors reject bad schemas. validate checks one call's arguments against that schema and
 * returns an immutable map. data deep-copies result maps under fixed depth, node, size and type
 * limits, and Snapshot also uses it.
 */
package com.zenranex.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Public tool contract: bounded at construction and at call time. */
public record ToolSpec(String id,String description,boolean mutating,Set<String> permissions,List<Argument> arguments) {
    public enum Type { STRING, BOOLEAN, INTEGER }
    public record Argument(String name,Type type,boolean required,int minimum,int maximum,List<String> choices) {
        /**
         * Names are 1 to 48 characters and start with a lowercase letter. The bounds limit length
         * for STRING and value for INTEGER, and both must stay within ±1,000,000. At most 32
         * choices are allowed, each up to 128 characters.
         */
        public Argument { if(name==null||!name.matches("[a-z][a-z0-9_]{0,47}")||type==null||minimum>maximum||minimum<-1_000_000||maximum>1_000_000) throw new IllegalArgumentException("argument"); choices=List.copyOf(choices); if(choices.size()>32||choices.stream().anyMatch(v->v==null||v.length()>128)) throw new IllegalArgumentException("choices"); }
    }
    /**
     * Permissions must come from the fixed set of seven names, and there can be at most 16
     * arguments with distinct names; two arguments both named count fail with schema.
     */
    public ToolSpec { if(id==null||!id.matches("[a-z][a-z0-9_]{0,47}")||description==null||description.isBlank()||description.length()>512) throw new IllegalArgumentException("tool"); permissions=Set.copyOf(permissions); arguments=List.copyOf(arguments); if(!Set.of("mods","world","server","inventory","schematics","commands","screenshots").containsAll(permissions)||arguments.size()>16||arguments.stream().map(Argument::name).distinct().count()!=arguments.size()) throw new IllegalArgumentException("schema"); }
    /** Rejects unknown, missing, and wrong-type values; numbers are normalized to Long. */
    public Map<String,Object> validate(Map<String,Object> input) {
        if(input==null||input.size()>16) throw new IllegalArgumentException("arguments"); var out=new LinkedHashMap<String,Object>();
        // An optional argument may be left out, but a key that is present with a null value is
        // rejected as if required.
        for(var a:arguments){var v=input.get(a.name()); if(v==null){ if(a.required()||input.containsKey(a.name())) throw new IllegalArgumentException("required"); continue;}
            // A negative STRING minimum acts as zero, so minimum -5 with maximum 10 accepts
            // lengths 0 to 10. INTEGER takes any finite integral Number as Long: 3.0 becomes 3,
            // while 3.5 fails because it differs from its long value 3.
            switch(a.type()){case STRING->{if(!(v instanceof String s)||s.length()>2048||s.length()<Math.max(0,a.minimum())||s.length()>a.maximum()||(!a.choices().isEmpty()&&!a.choices().contains(s))) throw new IllegalArgumentException("string");} case BOOLEAN->{if(!(v instanceof Boolean)) throw new IllegalArgumentException("boolean");} case INTEGER->{if(!(v instanceof Number n)||!Double.isFinite(n.doubleValue())||n.doubleValue()!=n.longValue()||n.longValue()<a.minimum()||n.longValue()>a.maximum()) throw new IllegalArgumentException("integer"); v=n.longValue();}}
            out.put(a.name(),v);}
        // out holds only declared arguments, so any extra input key makes the key sets differ.
        if(!out.keySet().equals(input.keySet())) throw new IllegalArgumentException("unknown argument"); return Map.copyOf(out);
    }
    /** Shared bounded result validator: JSON-like plain data only, depth and size limited; numbers become Double. */
    @SuppressWarnings("unchecked") public static Map<String,Object> data(Map<String,Object> value){return (Map)copy(value,0,new int[]{0});}
    /**
     * count is one counter shared through the whole recursion, which caps total nodes at 1024. The
     * top map sits at depth 0, and anything deeper than 6 fails. Nulls, non-finite numbers and
     * other types fall through to result_type.
     */
    private static Object copy(Object v,int depth,int[] count){if(depth>6||++count[0]>1024) throw new IllegalArgumentException("result_limit"); if(v instanceof String s){if(s.length()>4096) throw new IllegalArgumentException("result_limit");return s;} if(v instanceof Boolean) return v; if(v instanceof Number n&&Double.isFinite(n.doubleValue())) return n.doubleValue(); if(v instanceof Map<?,?> m){if(m.size()>64) throw new IllegalArgumentException("result_limit"); var out=new LinkedHashMap<String,Object>(); for(var e:m.entrySet()){if(!(e.getKey() instanceof String k)||k.length()>128) throw new IllegalArgumentException("result_key"); out.put(k,copy(e.getValue(),depth+1,count));} return Map.copyOf(out);} if(v instanceof List<?> list){if(list.size()>128) throw new IllegalArgumentException("result_limit"); return list.stream().map(x->copy(x,depth+1,count)).toList();} throw new IllegalArgumentException("result_type");}
}
