Feature: Example policy steps

  @id=createPolicy
  Scenario Outline: Build a policy request
    * def util = new (Java.type('gw.gtapi.util.KarateJavaUtil'))(karate)
    * def verify = new (Java.type('gw.gtapi.util.verify.KarateVerifier'))(karate)
    * def holder = __arg.parameters.holder
    * def startDate = util.today().plusDays(__arg.parameters.startInDays)
    * def policyRequest = util.readWithArgs('classpath:examples/policy-request.json', { holder: holder, startDate: startDate })
    * print 'policy request:', policyRequest
    * def savedPolicy = { holder: '#(holder)', product: 'home', startDate: '#(startDate.toString())' }
    * eval verify.match(savedPolicy, policyRequest)
    * eval Java.type('com.gw.execution.KarateExecution').get().setStepVariable({ policyRequest: policyRequest })

    Examples:
      | holder | startInDays |
      |        |             |
