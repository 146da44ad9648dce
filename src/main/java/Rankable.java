/**
 * Ordering used by Sorter: a negative result puts this item before the other, a positive one after.
 */
public interface Rankable
{
    int rank(Object other);
}
