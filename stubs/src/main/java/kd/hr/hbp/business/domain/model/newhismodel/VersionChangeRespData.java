/* Stand-in for the HR base layer (kd.hr.hbp): the data of a version change (the module reads only the response code). Not the platform's code. */
package kd.hr.hbp.business.domain.model.newhismodel;

public class VersionChangeRespData {
}
