// Stand-in for the outside com.syrolix.simpleAPI library and its triple store: loads the RDF file named
// in app.conf into an in-memory Jena dataset and answers the API's queries over it with Jena ARQ.
package com.syrolix.simpleAPI.query.impl;

import com.syrolix.appbase.core.App;
import com.syrolix.appbase.core.ComponentBase;
import com.syrolix.appbase.core.Startup;
import com.syrolix.simpleAPI.query.ItemQuery;
import com.syrolix.simpleAPI.query.ListQuery;
import com.syrolix.simpleAPI.query.Query;
import com.syrolix.simpleAPI.requests.Call;
import com.syrolix.simpleAPI.results.ResultOrStream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;

import org.apache.jena.query.Dataset;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.riot.RDFDataMgr;

public class SparqlDataSource extends ComponentBase implements Startup {
    private String file;
    private Dataset dataset;

    public void setFile(String file) {
        this.file = file;
    }

    @Override
    public void startup(App app) {
        super.startup(app);
        dataset = RDFDataMgr.loadDataset(file);
    }

    public ResultOrStream query(ListQuery query, Call call) {
        return run(query, false);
    }

    /** 404 when the item has no row */
    public ResultOrStream query(ItemQuery query, Call call) {
        ResultOrStream results = run(query, true);
        if (results.getRows().isEmpty()) throw new NotFoundException();
        return results;
    }

    private ResultOrStream run(Query query, boolean item) {
        List<Map<String, RDFNode>> rows = new ArrayList<>();
        try (QueryExecution exec = QueryExecution.dataset(dataset).query(query.getSparql()).build()) {
            ResultSet results = exec.execSelect();
            while (results.hasNext()) {
                QuerySolution solution = results.next();
                Map<String, RDFNode> row = new LinkedHashMap<>();
                query.getColumns().forEach((name, var) -> {
                    if (solution.contains(var)) row.put(name, solution.get(var));
                });
                rows.add(row);
            }
        }
        return new ResultOrStream(item, new ArrayList<>(query.getColumns().keySet()), rows);
    }
}
