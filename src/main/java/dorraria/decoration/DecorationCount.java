/*
 * Tallies a count per decoration item, holding an item list and an int array whose indexes line up
 * with it. Several tallies can share one list. decoIsRef marks that, and set, addAll and minusAll
 * copy the list before appending a new item, so the shared one is not extended. The count-changing
 * methods find items by reference identity, while equals matches by name and slot count. minusAll
 * can leave negative counts, and compareTo orders tallies by their first differing count.
 */
package dorraria.decoration;

import java.util.ArrayList;
import java.util.List;

import dorraria.PSItem;

public class DecorationCount implements Comparable
{
    private List<PSItem> deco; // デコとする(ref)
    private boolean decoIsRef; // decoが他と共有している参照ならtrue
    private int[] count; // 数
    
    /**
     * Adds each item's hash times its count, skipping counts of zero or below, then clears the
     * sign bit so the result is never negative. For example, counts {2, 0, -1} give 2 times the
     * first item's hash.
     */
    public int hashCode()
    {
        int x = 0;
        for(int i = 0; i < deco.size(); i++)
            if (count[i] > 0)
                x += deco.get(i).hashCode() * count[i];
        x = x & 0x7fffffff;
        return x;
    }
    /**
     * Entries are matched by name and slot count, not by list position. An entry with no match in
     * the other instance, on either side, must have a count of zero.
     */
    public boolean equals(Object o)
    {
        DecorationCount c = (DecorationCount)o;
        // Records which of c's entries were matched, so the closing loop can reject c-only entries
        // that have a count.
        boolean[] hitOther = new boolean[c.deco.size()];
        for(int i = 0; i < deco.size(); i++)
        {
            PSItem d = deco.get(i);
            boolean hit = false;
            // No break here, so if c holds several entries with the same name and slot count, each
            // must carry the same count as this entry.
            for(int j = 0; j < c.deco.size(); j++)
            {
                PSItem e = c.deco.get(j);
                if (d.name == e.name && d.slotCount == e.slotCount)
                {
                    hit = true;
                    hitOther[j] = true;
                    if (count[i] != c.count[j]) return false;
                }
            }

            if (!hit)
            {
                if (count[i] > 0) return false;
            }            
        }
        for(int j = 0; j < hitOther.length; j++)
            if (!hitOther[j] && c.count[j] > 0) return false;
        
        return true;
    }
    
    public int size()
    {
        return deco.size();
    }
    
    public PSItem deco(int x)
    {
        return deco.get(x);
    }
    
    public int count(int x)
    {
        return count[x];
    }
    
    /**
     * Counts start at zero, and the caller's list is kept by reference and marked shared. The
     * first new item therefore copies the list instead of appending to it.
     */
    public DecorationCount(List<PSItem> decorations)
    {
        deco = decorations;
        count = new int[decorations.size()];
        decoIsRef = true;
    }
    
    /**
     * The copy shares this list, and both are marked as sharing, so the additions of either copy
     * the list first.
     */
    public DecorationCount makeCopy()
    {
        DecorationCount obj = new DecorationCount(deco);
        decoIsRef = true;
        
        // The copy's count array is exactly deco.size() long, so only those counts are copied.
        for(int i = 0; i < deco.size(); i++)
            obj.count[i] = count[i];
        
        return obj;
    }
    
    
    public void ensure(int ensize)
    {
        // The array never grows below 20 slots, and it grows to exactly the requested size while
        // keeping existing counts. For example, ensure(25) on a 20-slot array makes a 25-slot one.
        if (ensize < 20) ensize = 20;
        if (count == null || count.length < ensize)
        {
            int[] newCount = new int[ensize];
            if (count != null)
                for (int i = 0; i < count.length; i++)
                    newCount[i] = count[i];
            this.count = newCount;
        }
    }
    
    
    /**
     * Finds the item by reference identity and adds one. An item not in the list throws Error
     * rather than being added.
     */
    public void increment(PSItem item)
    {
        for(int x = 0; x < deco.size(); x++)
        {
            PSItem item2 = deco.get(x);
            if (item == item2)
            {
                count[x] ++;
                return;
            }
        }
        throw new Error("error");
    }
    
    /**
     * Uses the same lookup as increment, but adds n, which may be negative.
     */
    public void add(PSItem item, int n)
    {
        for(int x = 0; x < deco.size(); x++)
        {
            PSItem item2 = deco.get(x);
            if (item == item2)
            {
                count[x] += n;
                return;
            }
        }
        throw new Error("error");
    }
    
    // 未登録のデコなら、共有リストをコピーしてから追加する
    public void set(PSItem e, int x)
    {
        for(int i = 0; i < deco.size(); i++)
        {
            if (deco.get(i) == e)
            {
                count[i] = x;
                return;
            }
        }
        if (decoIsRef)
        {
            decoIsRef = false;
            deco = new ArrayList(deco);
        }
        deco.add(e);
        // Grows count before writing at the new last index, which may lie past the old array end.
        ensure(deco.size());
        count[deco.size() - 1] = x;
    }
    
    /**
     * Adopts set's list by reference and marks it shared on both sides. count grows first so that
     * set's counts fit.
     */
    public void putAll(DecorationCount set)
    {
        ensure(set.deco.size());
        this.deco = set.deco;
        this.decoIsRef = true;
        set.decoIsRef = true;
        for(int i = 0; i < set.deco.size(); i++)
        {
            this.count[i] = set.count[i];
        }
    }
    /**
     * Merges set into this by item identity. Matching entries add their counts, and the rest are
     * appended. For example, {A:1} plus {A:2, B:3} becomes {A:3, B:3}.
     */
    public void addAll(DecorationCount set)
    {
        for(int i = 0; i < set.deco.size(); i++)
        {
            PSItem e = set.deco.get(i);
            int n = set.count[i];
            boolean found = false;
            for(int x = 0; x < deco.size(); x++)
            {
                if (deco.get(x) == e)
                {
                    count[x] += n;
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                if (decoIsRef)
                {
                    decoIsRef = false;
                    deco = new ArrayList(deco);
                }
                deco.add(e);
                ensure(deco.size());
                count[deco.size() - 1] = n;
            }
        }        
    }
    
    /**
     * An item found only in set is appended with a negative count. For example, {A:1} minus {B:2}
     * gives {A:1, B:-2}.
     */
    public void minusAll(DecorationCount set)
    {
        for(int i = 0; i < set.deco.size(); i++)
        {
            PSItem e = set.deco.get(i);
            int n = set.count[i];
            boolean found = false;
            for(int x = 0; x < deco.size(); x++)
            {
                if (deco.get(x) == e)
                {
                    count[x] -= n;
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                if (decoIsRef)
                {
                    decoIsRef = false;
                    deco = new ArrayList(deco);
                }
                deco.add(e);
                ensure(deco.size());
                count[deco.size() - 1] = -n;
            }
        }        
    }
    
    public void clear()
    {
        // Zeros the whole array, including slots past deco.size(), and keeps the item list.
        for(int i = 0; i < count.length; i++) count[i] = 0;
    }
    /**
     * Any non-zero count, negative ones included, makes the tally non-empty.
     */
    public boolean isEmpty()
    {
        for(int i = 0; i < deco.size(); i++)
            if (count[i] != 0) return false;
        return true;
    }
    
    /**
     * Returns null rather than zero for an item not in the list, so absence differs from a zero
     * count.
     */
    public Integer get(PSItem e)
    {
        for(int i = 0; i < deco.size(); i++)
        {
            if (deco.get(i) == e)
                return count[i];
        }
        return null;
    }
    
    // Comparableとしての動作.こちらの方が上ならプラスの値が戻る
    public int compareTo(Object t)
    {
        DecorationCount target = (DecorationCount)t;
        
        // 同じリストなら
        if (target.deco == this.deco)
        {
            // With a shared list, counts line up by index, so the first differing position decides
            // the result of -1, 0 or 1.
            for(int i = 0; i < deco.size(); i++)
            {
                int x = count[i] - target.count[i];
                if (x < 0) return -1;
                else if(x > 0) return 1;
            }
            return 0;
        }
        else
        {
            // Builds this minus target in a fresh tally, with this's items first and target-only
            // items after, and the sign of the first non-zero difference decides. For example,
            // {A:1} against {B:1} gives {A:1, B:-1} and returns 1.
            DecorationCount compareItem = new DecorationCount(new ArrayList<PSItem>());
            compareItem.addAll(this);
            compareItem.minusAll(target);
            for(int i = 0; i < compareItem.deco.size(); i++)
            {
                if (compareItem.count[i] < 0) return -1;
                if (compareItem.count[i] > 0) return 1;
            }
            return 0;
        }
    }
    
    // "名前=カウント" のカンマ区切りリスト
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        for(int i = 0; i < deco.size(); i++)
        {
            str.append(deco.get(i).name);
            str.append("=");
            str.append(count[i]);
            // Every entry up to deco.size() is printed, zero and negative counts included.
            if (i != deco.size() - 1) str.append(",");
        }
        return str.toString();
    }
    
}
