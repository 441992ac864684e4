package dorraria.csv;

import dorraria.PSItem;
import dorraria.PSItemType;
import dorraria.skillset.SkillSet;

public class PSSession
{
    public int searchHunterRank = 6; // ハンターランク
    public int searchTownRank = 6; // 村ランク
    public int searchGenderType = 1; // 性別
    public int searchHunterType = 1; // ハンタータイプ
    public int searchWeaponSlotCount = 0; // 選択している武器の空きスロット数
    public long searchMaxCount = 9999; // 探索最大量
    public boolean searchMatome = true; // ひとまとめ
    public boolean searchFukugo = true; // 複合装備
    public boolean searchPlusAlpha = false; // α装備
    public boolean searchPlusOneFast = false ;
    public boolean searchCharmMatome = false; // お守りもまとめる
    public int searchCharmCSVLevel = 0; // お守り探索CSVのレベルセレクタのインデックス
    public boolean searchWithUsableStatus = false;
    public boolean searchOrderByDeffence = false;

    public SkillSet searchSkills = new SkillSet();
    public PSSearchItems items = new PSSearchItems();
    
    /**
     * Copies the search conditions. searchSkills gets a new SkillSet instance passed through
     * sum_all, so the copy never holds the same SkillSet object as this session. items (the
     * usable counts) is shared.
     */
    public PSSession makeCopy()
    {
        PSSession obj = new PSSession();
        
        obj.searchHunterRank = this.searchHunterRank;
        obj.searchTownRank = this.searchTownRank;
        obj.searchGenderType = this.searchGenderType;
        obj.searchHunterType = this.searchHunterType;
        obj.searchWeaponSlotCount = this.searchWeaponSlotCount;
        obj.searchOrderByDeffence = this.searchOrderByDeffence;
        obj.searchMaxCount = this.searchMaxCount;
        obj.searchMatome = this.searchMatome;
        obj.searchFukugo = this.searchFukugo;
        obj.searchPlusAlpha = this.searchPlusAlpha;
        obj.searchPlusOneFast = this.searchPlusOneFast;
        obj.searchCharmMatome = this.searchCharmMatome;
        obj.searchCharmCSVLevel = this.searchCharmCSVLevel;
        obj.searchWithUsableStatus = this.searchWithUsableStatus;
        obj.items = this.items;
        
        obj.searchSkills = new SkillSet();
        obj.searchSkills.sum_all(this.searchSkills);
        
        return obj;
    }

    /**
     * Charms and decorations always pass. Other items fail on rank only when both required ranks
     * exceed the searched ones, so meeting either rank is enough. A genderType or hunterType of 0
     * matches any hunter.
     */
    public boolean isExistForThisHunter(PSItem item)
    {
        // お守り・装飾品は審査なし
        if (item.itemType == PSItemType.TYPE_CHARM) return true;
        if (item.itemType == PSItemType.TYPE_DECORATION) return true;
        
        // ハンターランクと村ランクの両方が足りない場合は失格
        if (item.existHunterRank > searchHunterRank && 
            item.existTownRank > searchTownRank) return false;
        
        // 性別による審査
        if (item.genderType != 0 && item.genderType != searchGenderType) return false;
        // ハンタータイプによる審査
        if (item.hunterType != 0 && item.hunterType != searchHunterType) return false;
        
        return true;
    }
    
    /**
     * True when the item gives points on a searched skill in the opposite direction: negative
     * points for a wanted skill, or positive points for an unwanted one. Example: a wanted skill
     * with item points -2 gives true.
     */
    public boolean isExistForNegativeSkill(PSItem item)
    {
        for(int i = 0; i < searchSkills.size(); i++)
            for(int j = 0; j < item.skills.size(); j++)
            {
                if (searchSkills.kind(i) == item.skills.kind(j))
                    if (searchSkills.positive(i))
                    {
                        if (item.skills.point(j) < 0) return true;
                    }
                    else
                    {
                        if (item.skills.point(j) > 0) return true;
                    }
            }
        
        return false;
    }
    
    /**
     * Mirror of isExistForNegativeSkill: true when any matching skill moves in the searched
     * direction. An empty skill set on either side gives false.
     */
    public boolean isExistForSkill(PSItem item)
    {
        for(int i = 0; i < searchSkills.size(); i++)
            for(int j = 0; j < item.skills.size(); j++)
            {
                if (searchSkills.kind(i) == item.skills.kind(j))
                    if (searchSkills.positive(i))
                    {
                        if (item.skills.point(j) > 0) return true;
                    }
                    else
                    {
                        if (item.skills.point(j) < 0) return true;
                    }
            }
        
        return false;
    }
    
}
