/*
 * Partner role marked BOE_EMITTER that links a role to one bill of exchange asset. It is loaded
 * lazily through its own BOE_EMITTER_ prefixed join column.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("BOE_EMITTER")
public class BoeEmitter extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BOE_EMITTER_BILL_OF_EXCHANGE_ID")
    private BillOfExchangeAsset billOfExchange;

    public BillOfExchangeAsset getBillOfExchange() {
        return billOfExchange;
    }

    public void setBillOfExchange(BillOfExchangeAsset billOfExchange) {
        this.billOfExchange = billOfExchange;
    }
}
