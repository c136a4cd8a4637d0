Feature: Reusable user steps

  @id=createUser
  Scenario Outline: Create a user
    * def user = { name: '#(__arg.parameters.name)', role: '#(__arg.parameters.role)' }
    * eval Java.type('com.gw.execution.KarateExecution').get().setStepVariable({ userName: user.name, userRole: user.role })

    Examples:
      | name | role |
      |      |      |

  @id=greet
  Scenario: Greet a user
    * def greeting = 'hello ' + __arg.parameters.name

  @id=failing
  Scenario: Fail on purpose
    * match 1 == 2
