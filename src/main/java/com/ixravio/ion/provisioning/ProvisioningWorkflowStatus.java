package com.ixravio.ion.provisioning;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;

/**
 * State of a running provisioning (access code) workflow, kept in the session while it runs.
 */
public class ProvisioningWorkflowStatus {

   /**
    * The access code the user entered.
    */
   public String accessCode;

   /**
    * True while the region of the access code is still being discovered.
    */
   public boolean discovery;

   /**
    * The credential of the tenant the access code belongs to, once known.
    */
   public TenantCredential tenantCredential;
}
