/*
 * Represents a receivable collateral asset that groups bank accounts, one owner and subdebtors.
 * Envers audits it but not the entities it links to. Bank accounts and the owner reach the
 * database by cascade when the asset is persisted or merged; subdebtors do not.
 */
package cz.talberia.colman.model.collateralsandassets.receivable;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import java.util.*;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class ReceivableAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    // The account the registration's converter adds (CMSCollateralAssetToReceivableAssetConverter) is saved with the asset.
    @NotAudited
    @OneToMany(mappedBy = "receiveable", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<ReceivableBankAccount> bankAccounts = new HashSet<>();

    // The default owner (CollateralAssetManagerBean.assetDefaultValues) is saved with the asset.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "OWNER_ID")
    private ReceivableOwner owner;

    /**
     * RecievableSubdebtor.receivableAsset owns this link, and there is no cascade. Each subdebtor
     * is saved on its own and must point back to this asset to be linked.
     */
    @NotAudited
    @OneToMany(mappedBy = "receivableAsset")
    private Set<RecievableSubdebtor> subdebtors = new HashSet<>();

    public Set<ReceivableBankAccount> getBankAccounts() {
        return bankAccounts;
    }

    public void setBankAccounts(Set<ReceivableBankAccount> bankAccounts) {
        this.bankAccounts = bankAccounts;
    }

    public ReceivableOwner getOwner() {
        return owner;
    }

    public void setOwner(ReceivableOwner owner) {
        this.owner = owner;
    }

    public Set<RecievableSubdebtor> getSubdebtors() {
        return subdebtors;
    }

    public void setSubdebtors(Set<RecievableSubdebtor> subdebtors) {
        this.subdebtors = subdebtors;
    }
}
