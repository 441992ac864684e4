/*
 * Supplies the MH3G game's resources. All three feature flags are true, and both CSV data and
 * charm lists are read through one MH3GDataIO instance. The config and my-set files carry the 3G
 * suffix. Armor is white while monoArmor is set; otherwise charms are coloured by name prefix and
 * other armor by rarity.
 */
package dorraria.csv;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorraria.PSItem;
import dorraria.PSItemType;

class MH3GResource implements GameResource
{
    /**
     * Shared by readCSV and readCharmCSV, so both load through the same reader object.
     */
    private MH3GDataIO reader = new MH3GDataIO();
    /**
     * While true, getArmorColor returns white for every item before any type or rarity check.
     */
    private boolean monoArmor = true;
    
    public String nameOfGame()
    {
        return "MH3G";
    }
    
    public boolean existCharm()
    {
        return true;
    }
    
    public boolean existCharmG() 
    {
        return true;
    }
    
    public void readCSV() throws IOException
    {
        reader.readAll();
    }
    
    public Color getArmorColor(PSItem item)
    {
        if (monoArmor) return Color.white;
        
        // Decorations stay white even when monoArmor is false.
        if (item.itemType == PSItemType.TYPE_DECORATION) return Color.white;
        // Charms are coloured by the prefix of their name. A name matching none of the
        // prefixes stays white.
        if (item.itemType == PSItemType.TYPE_CHARM)
        {
            if (item.name.startsWith("\u9f8d")) return Color.red;
            if (item.name.startsWith("\u5973\u738b")) return Color.green;
            if (item.name.startsWith("\u738b")) return Color.cyan;
            if (item.name.startsWith("\u57ce\u585e")) return Color.pink;
            if (item.name.startsWith("\u9a0e\u58eb")) return Color.yellow;
            if (item.name.startsWith("\u95d8\u58eb")) return Color.magenta;
            return Color.white;
        }
        // Other armor is coloured by rarity rank, from 1 white up to 7 red. For example, rareRank
        // 5 gives green, and any rank outside 1 to 7 falls back to white.
        switch(item.rareRank)
        {
            case 1:
                return Color.white;
            case 2:
                return Color.magenta;
            case 3:
                return Color.yellow;
            case 4:
                return Color.pink;
            case 5:
                return Color.green;
            case 6:
                return Color.cyan;
            case 7:
                return Color.red;
            default:
                return Color.white;
        }
    }

    public String getConfigFile()
    {
        return "PSConfig3G.ini";
    }
    public String getMysetFile()
    {
        return "PSMySet3G.ini";
    }
    /**
     * A new list is returned on every call, filled by the reader.
     */
    public List<PSItem> readCharmCSV(String filename) throws IOException
    {
        ArrayList<PSItem> listCharm = new ArrayList<PSItem>();
        
        // The reader fills listCharm in place, with TYPE_CHARM passed as the item type. An
        // IOException from the reader passes straight to the caller.
        reader.readCharmCSVFile(PSItemType.TYPE_CHARM, filename, listCharm);
        
        return listCharm;
    }

    public boolean existFukugo()
    {
        return true;
    }
}
