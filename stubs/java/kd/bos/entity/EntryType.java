// Stand-in for the platform's class kd.bos.entity.EntryType.
package kd.bos.entity;

public class EntryType {
}
