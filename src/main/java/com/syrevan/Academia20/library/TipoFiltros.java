/*
 * Describes one filter type by id, description and table name, plus mutable selection state that
 * starts inactive with an empty result. The three-argument constructor leaves widgetTypeTag null.
 */
package com.syrevan.Academia20.library;

public class TipoFiltros {

    public int idTiposFiltro;
    public String descricao;
    public String tableName;

    public Boolean active = false;
    public Boolean onlySelection = false;
    public String filterResult = "";

    public String widgetTypeTag;

    public TipoFiltros (int idTiposFiltro, String descricao, String tableName)
    {
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.tableName = tableName;
    }

    public TipoFiltros (int idTiposFiltro, String descricao, String tableName, String widgetTypeTag)
    {
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.tableName = tableName;
        this.widgetTypeTag = widgetTypeTag;
    }

}
