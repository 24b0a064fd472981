package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateCadastreBlocks", propOrder = {"cadastreBlock"})
public class RealEstateCadastreBlocks {

    @XmlElement(name = "cadastreBlock")
    protected List<RealEstateCadastreBlock> cadastreBlock;

    public List<RealEstateCadastreBlock> getCadastreBlock() {
        if (cadastreBlock == null) {
            cadastreBlock = new ArrayList<>();
        }
        return this.cadastreBlock;
    }
}
